/*
 * Immutable numeric limits from a realtime grant. These cover session length, audio frame size,
 * idle timeout and total TTS text.
 */
package com.platform.sdk.ai;

/** Limits a realtime grant sets; maxTextCharacters is 0 when the grant names none. */
public final class RealtimeGrantLimits {
    private final long maxSessionSeconds;
    private final long maxFrameBytes;
    private final long idleTimeoutSeconds;
    private final long maxTextCharacters;

    /**
     * No range checks happen here. A maxTextCharacters of 0 means no total text cap, because
     * AiRealtimeSession applies it only when it is greater than 0.
     */
    RealtimeGrantLimits(long maxSessionSeconds, long maxFrameBytes, long idleTimeoutSeconds, long maxTextCharacters) {
        this.maxSessionSeconds = maxSessionSeconds;
        this.maxFrameBytes = maxFrameBytes;
        this.idleTimeoutSeconds = idleTimeoutSeconds;
        this.maxTextCharacters = maxTextCharacters;
    }

    public long maxSessionSeconds() { return maxSessionSeconds; }
    public long maxFrameBytes() { return maxFrameBytes; }
    public long idleTimeoutSeconds() { return idleTimeoutSeconds; }
    public long maxTextCharacters() { return maxTextCharacters; }
}
