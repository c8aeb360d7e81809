package com.platform.sdk.analytics;

/**
 * What the platform lets the client do: collect events, upload them, and how many go in one
 * batch. Until an analytics session is open, events are collected but not uploaded.
 */
public final class AnalyticsRuntimePolicy {
    static final int DEFAULT_MAX_BATCH_EVENTS = 50;

    private final boolean collectionEnabled;
    private final boolean uploadEnabled;
    private final int maxBatchEvents;

    public AnalyticsRuntimePolicy(boolean collectionEnabled, boolean uploadEnabled, int maxBatchEvents) {
        if (maxBatchEvents <= 0) throw new IllegalArgumentException("maxBatchEvents must be positive");
        this.collectionEnabled = collectionEnabled;
        this.uploadEnabled = uploadEnabled;
        this.maxBatchEvents = maxBatchEvents;
    }

    public static AnalyticsRuntimePolicy sessionPending() {
        return new AnalyticsRuntimePolicy(true, false, DEFAULT_MAX_BATCH_EVENTS);
    }

    public boolean collectionEnabled() {
        return collectionEnabled;
    }

    public boolean uploadEnabled() {
        return uploadEnabled;
    }

    public int maxBatchEvents() {
        return maxBatchEvents;
    }
}
