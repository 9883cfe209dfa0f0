// Stands in for com.google.android.gms.auth.api.credentials.Credential (Google Play services): only what the app
// calls. Parcelable, as it comes back in an activity
// result under EXTRA_KEY.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {
    public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

    public static class Builder {
        private final String id;
        private String password;
        private Uri profilePictureUri;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setProfilePictureUri(Uri uri) {
            this.profilePictureUri = uri;
            return this;
        }

        public Credential build() {
            return new Credential(id, password, profilePictureUri);
        }
    }

    private final String id;
    private final String password;
    /**
     * Stored and parcelled, yet no getter reads it back, unlike the real Credential's
     * getProfilePictureUri(); this stub also has no name or account type.
     */
    private final Uri profilePictureUri;

    Credential(String id, String password, Uri profilePictureUri) {
        this.id = id;
        this.password = password;
        this.profilePictureUri = profilePictureUri;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(password);
        dest.writeParcelable(profilePictureUri, flags);
    }

    public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            return new Credential(in.readString(), in.readString(),
                    (Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
