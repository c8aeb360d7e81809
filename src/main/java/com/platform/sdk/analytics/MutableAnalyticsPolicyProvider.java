/*
 * Holds a replaceable runtime policy that an opened analytics session can overwrite while other
 * threads read it.
 */
package com.platform.sdk.analytics;

import java.util.Objects;

/** A policy provider the analytics session updates when it opens. */
public final class MutableAnalyticsPolicyProvider implements AnalyticsPolicyProvider {
    /**
     * Volatile so a policy set on the upload thread is seen by track on other threads; never null.
     */
    private volatile AnalyticsRuntimePolicy policy;

    public MutableAnalyticsPolicyProvider(AnalyticsRuntimePolicy initial) {
        this.policy = Objects.requireNonNull(initial, "initial");
    }

    @Override public AnalyticsRuntimePolicy current() {
        return policy;
    }

    public void update(AnalyticsRuntimePolicy next) {
        policy = Objects.requireNonNull(next, "next");
    }
}
