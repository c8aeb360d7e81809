package com.platform.sdk.analytics;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Maps app lifecycle to the analytics client: a session per foreground stay, uploads at each change. */
public final class AnalyticsLifecycleCoordinator {
    private final AnalyticsClient client;

    public AnalyticsLifecycleCoordinator(AnalyticsClient client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    public CompletableFuture<Integer> onForeground() {
        client.startSession();
        return client.flushAsync();
    }

    public CompletableFuture<Integer> onBackground() {
        client.endSession();
        return client.flushAsync();
    }

    public CompletableFuture<Integer> onNetworkAvailable() {
        return client.flushAsync();
    }
}
