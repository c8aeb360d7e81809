/*
 * Carries the broker's token answer across Binder. The answer holds the access token, its expiry
 * in epoch milliseconds, the ids of the account, session and token, the audience and client ids,
 * the granted scopes and the echoed request nonce. writeToParcel and the private Parcel
 * constructor, reached through CREATOR, handle the fields in one shared order. Any field added,
 * removed or moved must change in both places at once.
 */
package com.platform.sdk.accountbroker.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/** The wire form of the broker's token answer. */
public final class AccountBrokerResponseParcel implements Parcelable {
    public String responseId;
    public String accessToken;
    public long expiresAtEpochMillis;
    public String subject;
    public String accountId;
    public String productId;
    public String accountSessionId;
    public String tokenId;
    public String audience;
    public String appId;
    public String clientId;
    public String[] scopes;
    public String requestNonce;

    public AccountBrokerResponseParcel() {
    }

    private AccountBrokerResponseParcel(Parcel in) {
        responseId = in.readString();
        accessToken = in.readString();
        // The expiry is the only non-string scalar and sits third in the order. readLong here must
        // line up with writeLong in writeToParcel, or every later field shifts and is read as the
        // wrong type.
        expiresAtEpochMillis = in.readLong();
        subject = in.readString();
        accountId = in.readString();
        productId = in.readString();
        accountSessionId = in.readString();
        tokenId = in.readString();
        audience = in.readString();
        appId = in.readString();
        clientId = in.readString();
        // Scopes use the length-prefixed array form, and requestNonce is read after it, matching
        // the write order.
        scopes = in.createStringArray();
        requestNonce = in.readString();
    }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(responseId);
        out.writeString(accessToken);
        out.writeLong(expiresAtEpochMillis);
        out.writeString(subject);
        out.writeString(accountId);
        out.writeString(productId);
        out.writeString(accountSessionId);
        out.writeString(tokenId);
        out.writeString(audience);
        out.writeString(appId);
        out.writeString(clientId);
        out.writeStringArray(scopes);
        out.writeString(requestNonce);
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Gives Android the hook to rebuild a response from a Parcel and to size typed arrays.
     */
    public static final Creator<AccountBrokerResponseParcel> CREATOR = new Creator<AccountBrokerResponseParcel>() {
        @Override public AccountBrokerResponseParcel createFromParcel(Parcel in) {
            return new AccountBrokerResponseParcel(in);
        }

        @Override public AccountBrokerResponseParcel[] newArray(int size) {
            return new AccountBrokerResponseParcel[size];
        }
    };
}
