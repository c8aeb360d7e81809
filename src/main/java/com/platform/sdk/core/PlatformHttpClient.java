package com.platform.sdk.core;

/** Transport that carries platform requests; the host app supplies it. */
@FunctionalInterface
public interface PlatformHttpClient {
    PlatformResponse execute(PlatformRequest request);
}
