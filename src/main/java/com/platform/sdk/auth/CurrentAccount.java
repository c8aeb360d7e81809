/*
 * Snapshot of the current account, built only from within this package. appId, endpointId and
 * lifecycleStatus turn null into an empty string. accountId, productId, clientId and sessionId are
 * stored exactly as given, and they may be null.
 */
package com.platform.sdk.auth;

/**
 * 当前账号快照。
 */
public final class CurrentAccount {

    private final String accountId;
    private final String productId;
    private final String clientId;
    private final String appId;
    private final String endpointId;
    private final String sessionId;
    private final String lifecycleStatus;

    /**
     * Package-private, so code outside this package can read a snapshot but cannot build one.
     */
    CurrentAccount(
            String accountId,
            String productId,
            String clientId,
            String appId,
            String endpointId,
            String sessionId,
            String lifecycleStatus) {
        this.accountId = accountId;
        this.productId = productId;
        this.clientId = clientId;
        this.appId = appId == null ? "" : appId;
        this.endpointId = endpointId == null ? "" : endpointId;
        this.sessionId = sessionId;
        this.lifecycleStatus = lifecycleStatus == null ? "" : lifecycleStatus;
    }

    public String accountId() {
        return accountId;
    }

    public String productId() {
        return productId;
    }

    public String clientId() {
        return clientId;
    }

    public String appId() {
        return appId;
    }

    public String endpointId() {
        return endpointId;
    }

    public String sessionId() {
        return sessionId;
    }

    public String lifecycleStatus() {
        return lifecycleStatus;
    }
}
