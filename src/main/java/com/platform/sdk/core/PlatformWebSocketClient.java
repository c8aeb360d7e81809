package com.platform.sdk.core;

/** Opens web-socket connections for realtime sessions. */
@FunctionalInterface
public interface PlatformWebSocketClient {
    PlatformWebSocketSession connect(PlatformWebSocketRequest request, PlatformWebSocketListener listener);
}
