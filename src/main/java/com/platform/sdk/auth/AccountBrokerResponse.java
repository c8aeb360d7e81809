/*
 * Immutable holder for the token fields a broker returns. The constructor trims each string and
 * rejects blank ones, requires a positive expiry and requires at least one scope. sessionReference
 * builds an AccountSessionReference from the identifiers only, so the access token and subject
 * stay here.
 */
package com.platform.sdk.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** Token material returned by the system Account Broker. */
public final class AccountBrokerResponse {
    private final String responseId, accessToken, subject, accountId, productId, accountSessionId, tokenId, audience, appId, clientId, requestNonce;
    private final long expiresAtEpochMillis; private final Set<String> scopes;

    public AccountBrokerResponse(String responseId, String accessToken, long expiresAtEpochMillis, String subject, String accountId,
                                 String productId, String accountSessionId, String tokenId, String audience, String appId, String clientId,
                                 Set<String> scopes, String requestNonce) {
        // An expiry of 0 or below is rejected. acquire separately rejects any expiry at or before
        // its clock reading.
        this.responseId=required(responseId,"responseId"); this.accessToken=required(accessToken,"accessToken"); if(expiresAtEpochMillis<=0) throw new IllegalArgumentException("expiresAtEpochMillis must be positive"); this.expiresAtEpochMillis=expiresAtEpochMillis;
        this.subject=required(subject,"subject"); this.accountId=required(accountId,"accountId"); this.productId=required(productId,"productId");
        // Scopes are copied into an unmodifiable insertion-ordered set, so later changes to the
        // caller's set do not reach this object. Duplicate entries collapse, and the emptiness
        // check runs on the copy.
        this.accountSessionId=required(accountSessionId,"accountSessionId"); this.tokenId=required(tokenId,"tokenId"); this.audience=required(audience,"audience"); this.appId=required(appId,"appId"); this.clientId=required(clientId,"clientId"); this.scopes=Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(scopes,"scopes"))); if(this.scopes.isEmpty()) throw new IllegalArgumentException("scopes is required"); this.requestNonce=required(requestNonce,"requestNonce");
    }
    public String responseId(){return responseId;} public String accessToken(){return accessToken;} public long expiresAtEpochMillis(){return expiresAtEpochMillis;}
    /**
     * sourceAuthSessionId returns the same value as accountSessionId; the replay store receives it
     * under that name.
     */
    public String subject(){return subject;} public String accountId(){return accountId;} public String productId(){return productId;} public String accountSessionId(){return accountSessionId;} public String sourceAuthSessionId(){return accountSessionId;}
    public String tokenId(){return tokenId;}
    public String audience(){return audience;} public String appId(){return appId;} public String clientId(){return clientId;} public Set<String> scopes(){return scopes;} public String requestNonce(){return requestNonce;}
    /**
     * A new reference is built on each call. AccountSessionReference also caps each value at 256
     * characters, which this class does not, so an id longer than that is accepted here but throws
     * in this method.
     */
    public AccountSessionReference sessionReference(){return new AccountSessionReference(accountSessionId,tokenId,accountId,productId,appId,clientId);}
    private static String required(String value,String name){if(value==null||value.trim().isEmpty())throw new IllegalArgumentException(name+" is required"); return value.trim();}
}
