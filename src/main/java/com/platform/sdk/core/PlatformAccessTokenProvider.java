package com.platform.sdk.core;

/** Supplies the current bearer access token for authenticated calls. */
@FunctionalInterface
public interface PlatformAccessTokenProvider {
    String accessToken();
}
