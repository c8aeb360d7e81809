package com.platform.sdk.core;

/** The Pelvania Android app's binding on the Account Platform. */
public final class PelvaniaAndroidAppIdentity {
    public static final String PRODUCT_ID = "pelvania";
    public static final String CLIENT_ID = "pelvania-android";
    public static final String APP_ID = "pelvania-android";

    private PelvaniaAndroidAppIdentity() {
    }

    /** Requires the config to be the Pelvania mobile app's own product, client and app. */
    public static void requireMobileBinding(PlatformSdkConfig config) {
        if (!PRODUCT_ID.equals(config.productId())
            || !CLIENT_ID.equals(config.clientId())
            || !APP_ID.equals(config.appId())) {
            throw new IllegalStateException("pelvania mobile app binding is required");
        }
    }
}
