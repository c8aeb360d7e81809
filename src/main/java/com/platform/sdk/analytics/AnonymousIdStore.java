package com.platform.sdk.analytics;

/** Keeps the installation's anonymous analytics id; load gives null when none is stored. */
public interface AnonymousIdStore {
    String load();

    void save(String anonymousId);

    void clear();
}
