// Stands in for com.google.android.gms.auth.api.credentials.CredentialsOptions (Google Play services): the
// stand-in keeps the option forceEnableSaveDialog() turns on and does not act on it.
package com.google.android.gms.auth.api.credentials;

public class CredentialsOptions {
    public static class Builder {
        private boolean option;

        public Builder forceEnableSaveDialog() {
            option = true;
            return this;
        }

        public CredentialsOptions build() {
            return new CredentialsOptions(option);
        }
    }

    final boolean option;

    CredentialsOptions(boolean option) {
        this.option = option;
    }
}
