package com.platform.sdk.analytics;

/** Whether an event was queued for upload, and why not when it was dropped. */
public final class TrackResult {
    private static final TrackResult QUEUED = new TrackResult(true, "");

    private final boolean queued;
    private final String reason;

    private TrackResult(boolean queued, String reason) {
        this.queued = queued;
        this.reason = reason;
    }

    static TrackResult queuedResult() {
        return QUEUED;
    }

    static TrackResult dropped(String reason) {
        return new TrackResult(false, reason);
    }

    public boolean queued() {
        return queued;
    }

    /** Empty when queued; otherwise e.g. "consent_denied" or "collection_disabled". */
    public String reason() {
        return reason;
    }
}
