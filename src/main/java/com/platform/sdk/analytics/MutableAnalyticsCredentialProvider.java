package com.platform.sdk.analytics;

/** A credential provider the analytics session fills when it opens. */
public final class MutableAnalyticsCredentialProvider implements AnalyticsCredentialProvider {
    private volatile String credential;

    @Override public String credential() {
        return credential;
    }

    public void update(String next) {
        credential = next;
    }

    public void clear() {
        credential = null;
    }
}
