// Stands in for com.google.android.gms.auth.api.Auth (Google Play services): CREDENTIALS_API, and CredentialsApi,
// which keeps saved credentials in memory and answers later on the main looper. request: the credential when one
// is saved, status 6 with a picker activity to resolve when several are, a failure when none is. delete: a failure
// when there is nothing to delete.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Auth {
    public static final Object CREDENTIALS_API = "Auth.CREDENTIALS_API";

    public static final Credentials CredentialsApi = new Credentials();

    /** The picker activity's action; it gets the saved credentials and answers the chosen one under EXTRA_KEY. */
    public static final String ACTION_PICK_CREDENTIAL = "com.google.android.gms.auth.api.credentials.PICKER";

    public static final class Credentials {
        private final Map<String, Credential> saved = new LinkedHashMap<>();

        public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient client,
                CredentialRequest request) {
            if (!request.isPasswordLoginSupported() || saved.isEmpty())
                return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.ERROR), null));
            if (saved.size() == 1)
                return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.SUCCESS),
                        saved.values().iterator().next()));
            Intent picker = new Intent(ACTION_PICK_CREDENTIAL)
                    .putParcelableArrayListExtra("credentials", new ArrayList<>(saved.values()));
            return new PendingResult<>(new CredentialRequestResult(
                    new Status(CommonStatusCodes.RESOLUTION_REQUIRED, picker), null));
        }

        public synchronized PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            saved.put(credential.getId(), credential);
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }

        public synchronized PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
            boolean removed = saved.remove(credential.getId()) != null;
            return new PendingResult<>(new Status(removed ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
        }
    }

    private Auth() {}
}
