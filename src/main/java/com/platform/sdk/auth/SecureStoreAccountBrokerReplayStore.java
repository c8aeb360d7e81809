/*
 * Records replay fences for broker responses, so a response id or token id is accepted at most
 * once while its fence is active. Each claim stores SHA-256 digests of the ids, not the raw ids,
 * together with an expiry. All claims live in a single newline-separated value under one key of
 * the secure store. claimIfBothNew reads and parses that whole value, drops expired claims, checks
 * for a match, appends the new claim and writes the whole value back while holding the instance
 * lock.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformSecureStore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/** Persists active Broker replay fences in a secure key-value store. */
public final class SecureStoreAccountBrokerReplayStore implements AccountBrokerReplayStore {

    private final PlatformSecureStore store;
    private final String key;
    /**
     * Maximum number of unexpired claims; it must be at least 16 and is checked against the count
     * left after pruning.
     */
    private final int capacity;

    public SecureStoreAccountBrokerReplayStore(PlatformSecureStore store, String key, int capacity) {
        if (store == null) {
            throw new IllegalArgumentException("store is required");
        }
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("key is required");
        }
        if (capacity < 16) {
            throw new IllegalArgumentException("capacity must be at least 16");
        }
        this.store = store;
        // The key is trimmed, so keys that differ only by surrounding whitespace address the same
        // stored value.
        this.key = key.trim();
        this.capacity = capacity;
    }

    @Override
    public synchronized boolean claimIfBothNew(
        String responseId, String tokenId, String sourceAuthSessionId, long expiresAtEpochMillis, long observedAtEpochMillis) {
        // The fence must still be live when observed: with observed 1_000, an expiry of 1_000
        // fails and an expiry of 1_001 passes.
        if (observedAtEpochMillis < 0 || expiresAtEpochMillis <= observedAtEpochMillis) {
            throw new IllegalArgumentException("active replay lifetime is required");
        }
        // Each id must be non-blank before hashing, so a null or blank id fails with
        // IllegalArgumentException before the store is read.
        String responseDigest = digest(responseId, "responseId");
        String tokenDigest = digest(tokenId, "tokenId");
        String sourceDigest = sourceAuthSessionId == null ? null : digest(sourceAuthSessionId, "sourceAuthSessionId");
        if (sourceDigest == null) {
            throw new IllegalArgumentException("sourceAuthSessionId is required");
        }
        Deque<ReplayClaim> active = read();
        // Pruning uses the caller's observed time, so old claims expire by the same clock the new
        // fence is measured against.
        active.removeIf(claim -> claim.expiresAtEpochMillis <= observedAtEpochMillis);
        for (ReplayClaim claim : active) {
            // A match on either digest rejects the claim whichever source session recorded it, and
            // nothing is written back.
            if (claim.responseDigest.equals(responseDigest) || claim.tokenDigest.equals(tokenDigest)) {
                if (claim.sourceDigest == null || claim.sourceDigest.equals(sourceDigest)) {
                    return false;
                }
                return false;
            }
        }
        // Capacity is enforced only after pruning and matching, so a replay still returns false
        // even when the store is full.
        if (active.size() >= capacity) {
            throw new AccountBrokerException(
                "ACCOUNT_BROKER_REPLAY_CAPACITY_EXHAUSTED", "active Broker replay fences exceed configured capacity");
        }
        active.addLast(new ReplayClaim(responseDigest, tokenDigest, sourceDigest, expiresAtEpochMillis));
        // Each line is responseDigest.tokenDigest.sourceDigest.expiresAt. Unpadded base64url never
        // contains a dot, so splitting on '.' recovers the fields.
        StringBuilder encoded = new StringBuilder();
        for (ReplayClaim claim : active) {
            if (encoded.length() > 0) {
                encoded.append('\n');
            }
            encoded.append(claim.responseDigest).append('.').append(claim.tokenDigest).append('.');
            if (claim.sourceDigest != null) {
                encoded.append(claim.sourceDigest).append('.');
            }
            encoded.append(claim.expiresAtEpochMillis);
        }
        // The full pruned set replaces the stored value; if the write throws, no true is returned
        // for the claim.
        store.write(key, encoded.toString());
        return true;
    }

    private Deque<ReplayClaim> read() {
        Deque<ReplayClaim> claims = new ArrayDeque<>();
        String stored = store.read(key);
        // No stored value means there are no claims yet, whereas a stored empty string is treated
        // as corrupt state.
        if (stored == null) {
            return claims;
        }
        if (stored.isEmpty()) {
            throw invalidState();
        }
        for (String line : stored.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a line ending in a dot fails validation
            // instead of being silently shortened.
            String[] fields = line.split("\\.", -1);
            // 43 characters is the unpadded base64url length of a 32-byte SHA-256 hash: 256 bits
            // at 6 bits per character rounds up to 43.
            if (fields.length != 4
                || !fields[0].matches("^[A-Za-z0-9_-]{43}$")
                || !fields[1].matches("^[A-Za-z0-9_-]{43}$")) {
                throw invalidState();
            }
            String sourceDigest = fields[2];
            String expiresText = fields[3];
            if (sourceDigest != null && !sourceDigest.matches("^[A-Za-z0-9_-]{43}$")) {
                throw invalidState();
            }
            try {
                long expiresAt = Long.parseLong(expiresText);
                // Non-positive expiries and non-numeric text both count as invalid state, so one
                // bad line rejects the whole stored value.
                if (expiresAt <= 0) {
                    throw invalidState();
                }
                claims.add(new ReplayClaim(fields[0], fields[1], sourceDigest, expiresAt));
            } catch (NumberFormatException error) {
                throw invalidState();
            }
        }
        return claims;
    }

    private static AccountBrokerException invalidState() {
        return new AccountBrokerException("ACCOUNT_BROKER_REPLAY_STATE_INVALID", "broker replay state is invalid");
    }

    /**
     * Hashes the untrimmed value; trimming only serves to reject blank input, so ids that differ
     * in whitespace get different digests.
     */
    private static String digest(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * One active fence; instances are immutable and are compared only through their digest fields.
     */
    private static final class ReplayClaim {

        private final String responseDigest;
        private final String tokenDigest;
        private final String sourceDigest;
        private final long expiresAtEpochMillis;

        private ReplayClaim(
            String responseDigest, String tokenDigest, String sourceDigest, long expiresAtEpochMillis) {
            this.responseDigest = responseDigest;
            this.tokenDigest = tokenDigest;
            this.sourceDigest = sourceDigest;
            this.expiresAtEpochMillis = expiresAtEpochMillis;
        }

    }
}
