/*
 * Carries the ids that name one account session: the session, token, account, product, app and
 * client ids. It holds no token itself. The six strings are written by writeToParcel and read back
 * by the private Parcel constructor in the same order, so both must be edited together.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/** The wire form of an Account session reference; it carries ids only, no token. */
public final class AccountSessionReferenceParcel implements Parcelable {
    public String accountSessionId;
    public String tokenId;
    public String accountId;
    public String productId;
    public String appId;
    public String clientId;

    public AccountSessionReferenceParcel() {
    }

    /**
     * The read order mirrors writeToParcel. A swap between two string fields would go undetected,
     * because both read as plain strings.
     */
    private AccountSessionReferenceParcel(Parcel in) {
        accountSessionId = in.readString();
        tokenId = in.readString();
        accountId = in.readString();
        productId = in.readString();
        appId = in.readString();
        clientId = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(accountSessionId);
        out.writeString(tokenId);
        out.writeString(accountId);
        out.writeString(productId);
        out.writeString(appId);
        out.writeString(clientId);
    }

    @Override public int describeContents() {
        return 0;
    }

    public static final Creator<AccountSessionReferenceParcel> CREATOR = new Creator<AccountSessionReferenceParcel>() {
        @Override public AccountSessionReferenceParcel createFromParcel(Parcel in) {
            return new AccountSessionReferenceParcel(in);
        }

        @Override public AccountSessionReferenceParcel[] newArray(int size) {
            return new AccountSessionReferenceParcel[size];
        }
    };
}
