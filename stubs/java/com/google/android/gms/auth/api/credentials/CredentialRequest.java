// Stands in for com.google.android.gms.auth.api.credentials.CredentialRequest (Google Play services): only what the app
// calls.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    public static class Builder {
        private boolean passwordLoginSupported;

        public Builder setPasswordLoginSupported(boolean passwordLoginSupported) {
            this.passwordLoginSupported = passwordLoginSupported;
            return this;
        }

        /**
         * Builds even with nothing requested, unlike Play services, which throws
         * IllegalStateException then.
         */
        public CredentialRequest build() {
            return new CredentialRequest(passwordLoginSupported);
        }
    }

    final boolean passwordLoginSupported;

    CredentialRequest(boolean passwordLoginSupported) {
        this.passwordLoginSupported = passwordLoginSupported;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }
}
