/*
 * Carries a broker token request across Binder as seven strings, a string array of scopes and a
 * nonce. writeToParcel writes the fields in one fixed order, and the private Parcel constructor,
 * reached through CREATOR, reads them back in that same order. The two lists must therefore change
 * together. The public no-argument constructor leaves every field null for the sender to fill in.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/** The wire form of a broker token request. The caller fields are claims the service checks. */
public final class AccountBrokerRequestParcel implements Parcelable {
    public String packageName;
    public String certificateSha256;
    public String productId;
    public String clientId;
    public String appId;
    public String installationId;
    public String resourceAudience;
    public String[] scopes;
    public String nonce;

    public AccountBrokerRequestParcel() {
    }

    /**
     * Reads must follow writeToParcel field for field. If two string fields were swapped, one
     * value would land silently in the other's field rather than fail.
     */
    private AccountBrokerRequestParcel(Parcel in) {
        packageName = in.readString();
        certificateSha256 = in.readString();
        productId = in.readString();
        clientId = in.readString();
        appId = in.readString();
        installationId = in.readString();
        resourceAudience = in.readString();
        // createStringArray reads the length-prefixed form that writeStringArray writes, so the
        // array keeps its slot between resourceAudience and nonce on both sides.
        scopes = in.createStringArray();
        nonce = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        out.writeString(certificateSha256);
        out.writeString(productId);
        out.writeString(clientId);
        out.writeString(appId);
        out.writeString(installationId);
        out.writeString(resourceAudience);
        out.writeStringArray(scopes);
        out.writeString(nonce);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild the object on the receiving side. createFromParcel hands the
     * Parcel to the private reading constructor.
     */
    public static final Creator<AccountBrokerRequestParcel> CREATOR = new Creator<AccountBrokerRequestParcel>() {
        @Override public AccountBrokerRequestParcel createFromParcel(Parcel in) {
            return new AccountBrokerRequestParcel(in);
        }

        @Override public AccountBrokerRequestParcel[] newArray(int size) {
            return new AccountBrokerRequestParcel[size];
        }
    };
}
