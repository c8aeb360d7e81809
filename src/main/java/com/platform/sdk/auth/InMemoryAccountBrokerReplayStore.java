/*
 * Records in process memory which response ids and token ids have been claimed, and until when.
 * Claims last only as long as this instance. The single synchronized method first drops expired
 * claims, then grants a new claim only when neither id is still held. A granted claim stores one
 * shared ReplayClaim under both ids.
 */
package com.platform.sdk.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-local fail-closed replay store.
 */
public final class InMemoryAccountBrokerReplayStore implements AccountBrokerReplayStore {
    private final Map<String, ReplayClaim> responseIds = new LinkedHashMap<>();
    private final Map<String, ReplayClaim> tokenIds = new LinkedHashMap<>();

    @Override
    public synchronized boolean claimIfBothNew(
            String responseId,
            String tokenId,
            String sourceAuthSessionId,
            long expiresAtEpochMillis,
            long now) {
        if (sourceAuthSessionId == null || sourceAuthSessionId.trim().isEmpty()) {
            throw new IllegalArgumentException("sourceAuthSessionId is required");
        }
        // Rejects a negative clock reading or an expiry at or before now before either map is
        // touched.
        requireActiveLifetime(expiresAtEpochMillis, now);
        // Pruning happens before the lookup, so an id whose claim expired at or before now can be
        // claimed again. A claim ending at 5,000 is removed on a call with now = 5,000.
        responseIds.entrySet().removeIf(entry -> entry.getValue().expiresAtEpochMillis <= now);
        tokenIds.entrySet().removeIf(entry -> entry.getValue().expiresAtEpochMillis <= now);
        ReplayClaim responseClaim = responseIds.get(responseId);
        ReplayClaim tokenClaim = tokenIds.get(tokenId);
        // Both ids must be free. If either one is still held, the method returns false.
        if (responseClaim == null && tokenClaim == null) {
            ReplayClaim claim = new ReplayClaim(sourceAuthSessionId, expiresAtEpochMillis);
            responseIds.put(responseId, claim);
            tokenIds.put(tokenId, claim);
            return true;
        }
        if (responseClaim != null
                && responseClaim.sourceAuthSessionId != null
                && !responseClaim.sourceAuthSessionId.equals(sourceAuthSessionId)) {
            return false;
        }
        if (tokenClaim != null
                && tokenClaim.sourceAuthSessionId != null
                && !tokenClaim.sourceAuthSessionId.equals(sourceAuthSessionId)) {
            return false;
        }
        return false;
    }

    private static void requireActiveLifetime(long expiresAtEpochMillis, long now) {
        if (now < 0 || expiresAtEpochMillis <= now) {
            throw new IllegalArgumentException("active replay lifetime is required");
        }
    }

    /**
     * Keeps the source session id and the expiry that pruning compares against now.
     */
    private static final class ReplayClaim {
        private final String sourceAuthSessionId;
        private final long expiresAtEpochMillis;

        private ReplayClaim(String sourceAuthSessionId, long expiresAtEpochMillis) {
            this.sourceAuthSessionId = sourceAuthSessionId;
            this.expiresAtEpochMillis = expiresAtEpochMillis;
        }
    }
}
