/*
 * Carries one authentication result across a Parcel: a status code, two keys, a user id, a
 * registration id, an access token and two base URLs. The private constructor reads the fields
 * back in the same order that writeToParcel writes them, and CREATOR is the only way other code
 * builds an instance. Passing a null parcel skips all reads and leaves the defaults, -1 for the
 * ints and null for the strings.
 */
package com.sec.android.sCloudRelayData.RemoteService;

import android.os.Parcel;
import android.os.Parcelable;

public final class AuthInformation implements Parcelable {
    public int status = -1;
    public int sKey = -1;
    public String mKey = null;
    public String userId = null;
    public String regId = null;
    public String accessToken = null;
    public String baseUrl = null;
    public String baseUrl2 = null;

    /**
     * The read order here must match the write order in writeToParcel field for field. A shifted
     * read would put one string into another field.
     */
    private AuthInformation(Parcel pc) {
        if (pc != null) {
            this.status = pc.readInt();
            this.sKey = pc.readInt();
            this.mKey = pc.readString();
            this.userId = pc.readString();
            this.regId = pc.readString();
            this.accessToken = pc.readString();
            this.baseUrl = pc.readString();
            this.baseUrl2 = pc.readString();
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Same as the Parcelable overload with flags 0.
     */
    public void writeToParcel(Parcel dest) {
        writeToParcel(dest, 0);
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A null destination writes nothing and does not throw.
        if (dest != null) {
            dest.writeInt(this.status);
            dest.writeInt(this.sKey);
            dest.writeString(this.mKey);
            dest.writeString(this.userId);
            dest.writeString(this.regId);
            dest.writeString(this.accessToken);
            dest.writeString(this.baseUrl);
            dest.writeString(this.baseUrl2);
        }
    }

    public static final Creator<AuthInformation> CREATOR = new Creator<AuthInformation>() {
        public AuthInformation createFromParcel(Parcel pc) {
            return new AuthInformation(pc);
        }

        public AuthInformation[] newArray(int size) {
            return new AuthInformation[size];
        }
    };
}
