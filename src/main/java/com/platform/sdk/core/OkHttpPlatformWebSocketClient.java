/*
 * Adapts OkHttp's web socket to the platform interfaces. connect copies the request's URI and
 * headers into an OkHttp request and opens the socket with a listener that forwards each event to
 * the platform listener. It then hands back a session that sends and closes through that same
 * socket. OkHttp connects in the background, so connect returns before onOpen and events arrive on
 * OkHttp's threads.
 */
package com.platform.sdk.core;

import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** PlatformWebSocketClient over OkHttp's web socket. */
public final class OkHttpPlatformWebSocketClient implements PlatformWebSocketClient {
    private final OkHttpClient client;

    public OkHttpPlatformWebSocketClient() {
        this(new OkHttpClient());
    }

    public OkHttpPlatformWebSocketClient(OkHttpClient client) {
        this.client = Objects.requireNonNull(client, "client");
    }

    @Override
    public PlatformWebSocketSession connect(PlatformWebSocketRequest request, PlatformWebSocketListener listener) {
        // Checked up front because every callback below calls it; a null request fails on uri()
        // instead.
        Objects.requireNonNull(listener, "listener");
        // OkHttp's builder accepts ws and wss URLs as text, mapping them to http and https.
        Request.Builder http = new Request.Builder().url(request.uri().toString());
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            // header() replaces any earlier value under the same name.
            http.header(header.getKey(), header.getValue());
        }
        WebSocket socket = client.newWebSocket(http.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                listener.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onText(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Copies the frame into a new byte array for the platform listener.
                listener.onBinary(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close so the handshake completes and onClosed fires. 1005
                // means the peer sent no status and it may not be sent back, so 1000, normal
                // closure, is used instead.
                webSocket.close(code == 1005 ? 1000 : code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                listener.onClosed(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                // OkHttp reports no onClosed after a failure, so the platform listener sees either
                // onFailure or onClosed.
                listener.onFailure(error);
            }
        });
        return new PlatformWebSocketSession() {
            @Override
            public boolean sendText(String text) {
                // False when OkHttp does not enqueue the message, for instance once closing has
                // begun or the outgoing buffer is full.
                return socket.send(text);
            }

            @Override
            public boolean sendBinary(byte[] bytes) {
                return socket.send(ByteString.of(bytes));
            }

            @Override
            public void close(int code, String reason) {
                socket.close(code, reason);
            }

            @Override
            public void cancel() {
                // Drops the connection at once, discarding queued messages without a close
                // handshake.
                socket.cancel();
            }
        };
    }
}
