package com.platform.sdk.core;

/**
 * A failed platform call: the HTTP status (0 for a local check), a stable error code, and the
 * request and trace ids the server gave (empty when none).
 */
public class PlatformSdkException extends RuntimeException {
    private final int statusCode;
    private final String code;
    private final String requestId;
    private final String traceId;

    public PlatformSdkException(int statusCode, String code, String message, String requestId, String traceId) {
        super(message);
        this.statusCode = statusCode;
        this.code = code == null ? "" : code;
        this.requestId = requestId == null ? "" : requestId;
        this.traceId = traceId == null ? "" : traceId;
    }

    public int statusCode() {
        return statusCode;
    }

    public String code() {
        return code;
    }

    public String requestId() {
        return requestId;
    }

    public String traceId() {
        return traceId;
    }
}
