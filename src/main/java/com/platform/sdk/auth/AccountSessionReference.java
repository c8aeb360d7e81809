/*
 * Immutable set of identifiers for an Account session, without the access token. Each value is
 * trimmed and must be non-blank and at most 256 characters after trimming.
 */
package com.platform.sdk.auth;

/** Non-secret reference to an Account session. */
public final class AccountSessionReference {
    private final String accountSessionId, tokenId, accountId, productId, appId, clientId;
    public AccountSessionReference(String accountSessionId, String tokenId, String accountId, String productId, String appId, String clientId) {
        this.accountSessionId=required(accountSessionId,"accountSessionId"); this.tokenId=required(tokenId,"tokenId");
        this.accountId=required(accountId,"accountId"); this.productId=required(productId,"productId");
        this.appId=required(appId,"appId"); this.clientId=required(clientId,"clientId");
    }
    public String accountSessionId(){return accountSessionId;}
    /**
     * Same value as accountSessionId, exposed under a second name.
     */
    public String sourceAuthSessionId(){return accountSessionId;}
    public String tokenId(){return tokenId;}
    public String accountId(){return accountId;}
    public String productId(){return productId;}
    public String appId(){return appId;}
    public String clientId(){return clientId;}
    /**
     * Length is counted after trimming: 256 characters with spaces around them pass, while 257
     * inner characters fail.
     */
    private static String required(String value,String name){if(value==null||value.trim().isEmpty()||value.trim().length()>256)throw new IllegalArgumentException(name+" is required and must not exceed 256 characters"); return value.trim();}
}
