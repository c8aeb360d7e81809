/*
 * Immutable result for one AI capability: whether it is available, its quota state, its depletion
 * policy and, when unavailable, a reason code. All values are kept exactly as passed in.
 */
package com.platform.sdk.ai;

/** Whether one AI capability is available, with its quota state and policy. */
public final class AiCapabilityAvailability {
    private final String capabilityCode;
    private final boolean available;
    private final String quotaState;
    private final String depletionPolicy;
    private final String reasonCode;

    /**
     * The constructor is package-private, so only code in com.platform.sdk.ai creates these. It
     * does no checks, so any field may be null.
     */
    AiCapabilityAvailability(String capabilityCode, boolean available, String quotaState, String depletionPolicy, String reasonCode) {
        this.capabilityCode = capabilityCode;
        this.available = available;
        this.quotaState = quotaState;
        this.depletionPolicy = depletionPolicy;
        this.reasonCode = reasonCode;
    }

    public String capabilityCode() {
        return capabilityCode;
    }

    public boolean available() {
        return available;
    }

    public String quotaState() {
        return quotaState;
    }

    public String depletionPolicy() {
        return depletionPolicy;
    }

    /** Null when the capability is available. */
    public String reasonCode() {
        return reasonCode;
    }
}
