package com.platform.sdk.analytics;

/** Gives the analytics upload credential, or null while no analytics session is open. */
public interface AnalyticsCredentialProvider {
    String credential();
}
