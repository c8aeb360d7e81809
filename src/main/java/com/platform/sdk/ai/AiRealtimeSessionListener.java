package com.platform.sdk.ai;

/** What a realtime session reports: open, each server event, TTS audio, failure and close. */
public interface AiRealtimeSessionListener {
    void onOpen();

    void onEvent(RealtimeServerEvent event);

    void onAudio(byte[] audio);

    void onFailure(Throwable error);

    void onClosed(int code, String reason);
}
