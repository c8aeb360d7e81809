package com.platform.sdk.core;

/** An open web socket; the send methods return false when the frame was not queued. */
public interface PlatformWebSocketSession {
    boolean sendText(String text);

    boolean sendBinary(byte[] bytes);

    /** Starts an orderly close with the given code and reason. */
    void close(int code, String reason);

    /** Drops the connection at once. */
    void cancel();
}
