// Stands in for com.google.android.gms.auth.api.credentials.CredentialRequest (Google Play services), by the shrunk
// name the app calls: Builder.a(true) asks for password credentials.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    public static class Builder {
        private boolean passwordLoginSupported;

        public Builder a(boolean passwordLoginSupported) {
            this.passwordLoginSupported = passwordLoginSupported;
            return this;
        }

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
