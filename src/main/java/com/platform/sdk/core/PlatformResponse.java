package com.platform.sdk.core;

/** The status code and body text of one platform HTTP call. */
public final class PlatformResponse {
    private final int statusCode;
    private final String body;

    public PlatformResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body == null ? "" : body;
    }

    public int statusCode() {
        return statusCode;
    }

    public String body() {
        return body;
    }
}
