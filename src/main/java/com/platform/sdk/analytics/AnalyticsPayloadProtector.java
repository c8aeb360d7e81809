package com.platform.sdk.analytics;

/** Seals analytics data before it is written to disk, and opens it again. */
public interface AnalyticsPayloadProtector {
    String protect(String plaintext);

    String unprotect(String protectedValue);
}
