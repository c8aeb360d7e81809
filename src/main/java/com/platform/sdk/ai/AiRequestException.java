package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformSdkException;

/** A failed AI request; depletionPolicy is "deny", "product_decides" or null when not given. */
public final class AiRequestException extends PlatformSdkException {
    private final String depletionPolicy;

    AiRequestException(int statusCode, String code, String message, String requestId, String traceId, String depletionPolicy) {
        super(statusCode, code, message, requestId, traceId);
        this.depletionPolicy = depletionPolicy;
    }

    public String depletionPolicy() {
        return depletionPolicy;
    }
}
