package com.platform.sdk.auth;

/**
 * Returns true only for the first active claim of both a broker response and
 * the Account Token it carries. Implementations must make this check-and-store
 * operation atomic.
 */
public interface AccountBrokerReplayStore {
    /**
     * The expiry bounds how long a claim must be remembered.
     */
    boolean claimIfBothNew(
            String responseId,
            String tokenId,
            String sourceAuthSessionId,
            long expiresAtEpochMillis,
            long nowEpochMillis);
}
