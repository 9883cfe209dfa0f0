/*
 * Connects Android code to the Google Play Services Credentials API so native code can read, save
 * and delete stored sign-in credentials, and reports every outcome back through the native
 * Callback methods. The constructor builds and starts connecting a client only when Play Services
 * is available, and Init registers the object for activity results. Read and TrySave start
 * asynchronous requests. When one needs user action, its status is kept and
 * RESULT_RESOLUTION_REQUIRED is reported. Native code then calls ResolveRead or ResolveSave to
 * show the system UI, and onActivityResult delivers the final result and clears the pending state.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import com.g5e.KDNativeContext;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class SmartLock implements KDNativeContext.OnResultListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Result codes passed to the native callbacks, distinct from Android's Activity result codes,
     * which onActivityResult translates into these.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_RESOLUTION_REQUIRED = 2;

    /**
     * Request codes handed to startResolutionForResult and matched again in onActivityResult to
     * tell a read resolution from a save one.
     */
    private static final int REQUEST_SAVE_CREDENTIAL = 300;
    private static final int REQUEST_READ_CREDENTIAL = 301;

    private static SmartLock mInstance;

    private KDNativeContext mNativeContext;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Status of the last read or save that ended in RESOLUTION_REQUIRED; both share it, so either
     * Resolve method launches whichever request last needed the user.
     */
    private Status mStatusForResolve;
    /**
     * True while a resolution activity is showing; Read and TrySave refuse to start until
     * onActivityResult resets it.
     */
    private boolean mIsResolving = false;

    /**
     * Lazily creates one shared instance; the context argument is used only on the first call and
     * ignored afterwards.
     */
    public static SmartLock GetInstance(KDNativeContext nativeContext)
    {
        if (mInstance == null)
            mInstance = new SmartLock(nativeContext);
        return mInstance;
    }

    public SmartLock(KDNativeContext nativeContext)
    {
        mNativeContext = nativeContext;

        try
        {
            // If Play Services is unavailable or anything here throws, mGoogleApiClient stays null
            // and every public operation returns false.
            final int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                mNativeContext.getActivity());
            if (available != ConnectionResult.SUCCESS)
                mGoogleApiClient = null;
            else
            {
                CredentialsOptions options = new CredentialsOptions.Builder().forceEnableSaveDialog().build();
                mGoogleApiClient = new GoogleApiClient.Builder(mNativeContext.getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.CREDENTIALS_API, options)
                    .build();
                // connect is asynchronous; Read and TrySave check isConnected, so calls made
                // before onConnected fires return false.
                mGoogleApiClient.connect();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before any resolution so onActivityResult receives the results; Shutdown
     * removes the listener again.
     */
    public void Init()
    {
        mNativeContext.onResultListeners.add(this);
    }

    public void Shutdown()
    {
        mNativeContext.onResultListeners.remove(this);
    }

    public boolean TryConnect()
    {
        if (mGoogleApiClient == null)
            return false;

        // blockingConnect holds the calling thread until the connection attempt ends, then reports
        // whether it succeeded.
        ConnectionResult result = mGoogleApiClient.blockingConnect();
        if (result.isSuccess())
            return true;
        return false;
    }

    public boolean Read()
    {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mIsResolving)
            return false;
        // A true return only means the request was sent; the credential or failure arrives later
        // through CallbackRead.
        RequestCredential();
        return true;
    }

    /**
     * Meant for after CallbackRead reported RESULT_RESOLUTION_REQUIRED; the outcome comes through
     * CallbackRead, either at once on failure or later through onActivityResult.
     */
    public boolean ResolveRead()
    {
        if (mGoogleApiClient == null || mIsResolving)
            return false;
        if (mStatusForResolve == null)
            return false;
        ResolveResult(REQUEST_READ_CREDENTIAL);
        return true;
    }

    public boolean TrySave(String id, String password, String url)
    {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mIsResolving)
            return false;

        // The url string becomes the credential's profile picture URI.
        Credential authCredential = new Credential.Builder(id)
            .setPassword(password)
            .setProfilePictureUri(Uri.parse(url))
            .build();

        SaveCredential(authCredential);
        return true;
    }

    public boolean ResolveSave()
    {
        if (mGoogleApiClient == null || mIsResolving)
            return false;
        if (mStatusForResolve == null)
            return false;
        ResolveResult(REQUEST_SAVE_CREDENTIAL);
        return true;
    }

    /**
     * Deletion has no resolution path; it checks only the connection and reports RESULT_OK or
     * RESULT_FAILED through CallbackDelete.
     */
    public boolean TryDelete(String id, String password)
    {
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected())
            return false;

        Credential authCredential = new Credential.Builder(id)
            .setPassword(password)
            .build();

        DeleteCredential(authCredential);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_READ_CREDENTIAL)
        {
            // Activity.RESULT_OK is -1, not this class's RESULT_OK of 0; any other result,
            // including a cancel, maps to RESULT_FAILED.
            if (resultCode == Activity.RESULT_OK)
            {
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                ProcessCredential(RESULT_OK, credential);
            }
            else
                ProcessCredential(RESULT_FAILED, null);
        }
        else if (requestCode == REQUEST_SAVE_CREDENTIAL)
        {
            if (resultCode == Activity.RESULT_OK)
                CallbackSave(RESULT_OK);
            else
                CallbackSave(RESULT_FAILED);
        }
        // These resets run for every activity result passed to this listener, including request
        // codes this class never issued.
        mStatusForResolve = null;
        mIsResolving = false;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        System.out.println("[pgpl] SmartLock connected");
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        System.out.println("[pgpl] SmartLock connection suspended. Cause " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        System.out.println("[pgpl] SmartLock connection failed. Connection ResultCode " + connectionResult);
    }

    private void ResolveResult(int requestCode)
    {
        if (mStatusForResolve == null)
        {
            ResolvingFailed(requestCode);
            return;
        }

        if (mStatusForResolve.hasResolution())
        {
            try
            {
                // mIsResolving is set only once the launch succeeds, so a failed launch leaves new
                // requests allowed.
                mStatusForResolve.startResolutionForResult(mNativeContext.getActivity(), requestCode);
                mIsResolving = true;
            }
            catch (IntentSender.SendIntentException e)
            {
                ResolvingFailed(requestCode);
            }
        }
        else
        {
            // A status that carries no resolution is reported as a plain failure under the
            // matching request code.
            if (requestCode == REQUEST_SAVE_CREDENTIAL)
                CallbackSave(RESULT_FAILED);
            else if (requestCode == REQUEST_READ_CREDENTIAL)
                ProcessCredential(RESULT_FAILED, null);
        }
    }

    private void RequestCredential()
    {
        CredentialRequest credentialRequest = new CredentialRequest.Builder()
            .setPasswordLoginSupported(true)
            .build();

        // The result callback runs asynchronously; a status needing resolution is stored so
        // ResolveRead can launch it.
        Auth.CredentialsApi.request(mGoogleApiClient, credentialRequest).setResultCallback(
            new ResultCallback<CredentialRequestResult>()
            {
                @Override
                public void onResult(CredentialRequestResult credentialRequestResult)
                {
                    Status status = credentialRequestResult.getStatus();
                    if (status.isSuccess())
                    {
                        Credential credential = credentialRequestResult.getCredential();
                        ProcessCredential(RESULT_OK, credential);
                    }
                    // the user has to resolve the request
                    else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
                    {
                        mStatusForResolve = status;
                        ProcessCredential(RESULT_RESOLUTION_REQUIRED, null);
                    }
                    else
                        ProcessCredential(RESULT_FAILED, null);
                }
            });
    }

    private void SaveCredential(Credential credential)
    {
        // Same pattern as reading: success or failure goes straight to CallbackSave, while
        // RESOLUTION_REQUIRED is stored for ResolveSave.
        Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback(
            new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                    if (status.isSuccess())
                        CallbackSave(RESULT_OK);
                    else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
                    {
                        mStatusForResolve = status;
                        CallbackSave(RESULT_RESOLUTION_REQUIRED);
                    }
                    else
                        CallbackSave(RESULT_FAILED);
                }
            });
    }

    private void DeleteCredential(Credential credential)
    {
        Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback(
            new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                    if (status.isSuccess())
                        CallbackDelete(RESULT_OK);
                    else
                        CallbackDelete(RESULT_FAILED);
                }
            });
    }

    private void ProcessCredential(int resultCode, Credential credential)
    {
        // Native code receives a flat key/value array: success gives {"key", id, "value",
        // password} and failure an empty array.
        ArrayList<String> values = new ArrayList<>();

        if (credential != null)
        {
            values.add("key");
            values.add(credential.getId());
            values.add("value");
            values.add(credential.getPassword());
        }

        CallbackRead(resultCode, values.toArray(new String[values.size()]));
    }

    /**
     * Sends the failure callback belonging to the request code; any other code reports nothing.
     */
    private void ResolvingFailed(int requestCode)
    {
        if (requestCode == REQUEST_SAVE_CREDENTIAL)
            CallbackSave(RESULT_FAILED);
        else if (requestCode == REQUEST_READ_CREDENTIAL)
            ProcessCredential(RESULT_FAILED, null);
    }

    /**
     * Implemented in native code; values follows the key/value layout built by ProcessCredential.
     */
    public native void CallbackRead(int resultCode, String[] values);

    public native void CallbackSave(int resultCode);

    public native void CallbackDelete(int resultCode);
}
