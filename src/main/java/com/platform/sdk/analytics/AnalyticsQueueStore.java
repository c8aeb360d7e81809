package com.platform.sdk.analytics;

import java.util.List;

/** Keeps the serialized events that wait for upload, oldest first. */
public interface AnalyticsQueueStore {
    List<String> load();

    void save(List<String> events);
}
