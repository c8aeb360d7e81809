/*
 * Immutable grant for one realtime session. It holds the request id, capability, bearer token,
 * expiry string, websocket path, protocol version and limits. AiRealtimeSession reads the protocol
 * version and request id for its start frame, and it reads the capability and limits to check
 * input.
 */
package com.platform.sdk.ai;

/** A short-lived grant to open one realtime session. */
public final class RealtimeGrant {
    private final String requestId;
    private final String capabilityCode;
    private final String accessToken;
    private final String expiresAt;
    private final String websocketPath;
    private final String protocolVersion;
    private final RealtimeGrantLimits limits;

    /**
     * The constructor is package-private and checks nothing. Its values come from within this
     * package as given.
     */
    RealtimeGrant(String requestId, String capabilityCode, String accessToken, String expiresAt,
                  String websocketPath, String protocolVersion, RealtimeGrantLimits limits) {
        this.requestId = requestId;
        this.capabilityCode = capabilityCode;
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.websocketPath = websocketPath;
        this.protocolVersion = protocolVersion;
        this.limits = limits;
    }

    public String requestId() { return requestId; }
    public String capabilityCode() { return capabilityCode; }
    public String accessToken() { return accessToken; }
    public String expiresAt() { return expiresAt; }
    public String websocketPath() { return websocketPath; }
    public String protocolVersion() { return protocolVersion; }
    public RealtimeGrantLimits limits() { return limits; }
}
