/*
 * Immutable holder for a succeeded AI request's id, capability code and result text, kept as
 * passed in.
 */
package com.platform.sdk.ai;

/** A succeeded AI request: its id, capability and result text. */
public final class AiRequestResult {
    private final String requestId;
    private final String capabilityCode;
    private final String text;

    /**
     * Package-private and unchecked, so any of the three values may be null.
     */
    AiRequestResult(String requestId, String capabilityCode, String text) {
        this.requestId = requestId;
        this.capabilityCode = capabilityCode;
        this.text = text;
    }

    public String requestId() {
        return requestId;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    public String text() {
        return text;
    }
}
