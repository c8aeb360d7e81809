package com.platform.sdk.analytics;

/** Gives the runtime policy in force now. */
public interface AnalyticsPolicyProvider {
    AnalyticsRuntimePolicy current();
}
