// Stands in for com.google.android.gms.auth.api.credentials.CredentialsOptions (Google Play services), by the
// shrunk name the app calls: Builder.b() turns on an option that the stand-in keeps and does not act on.
package com.google.android.gms.auth.api.credentials;

public class CredentialsOptions {
    public static class Builder {
        private boolean option;

        public Builder b() {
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
