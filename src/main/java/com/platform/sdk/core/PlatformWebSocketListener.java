package com.platform.sdk.core;

/** Callbacks of one web-socket connection; they may arrive on any thread. */
public interface PlatformWebSocketListener {
    void onOpen();

    void onText(String text);

    void onBinary(byte[] bytes);

    void onFailure(Throwable error);

    void onClosed(int code, String reason);
}
