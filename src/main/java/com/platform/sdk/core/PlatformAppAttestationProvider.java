package com.platform.sdk.core;

/** Supplies an app attestation for one operation, or null when it has none. */
@FunctionalInterface
public interface PlatformAppAttestationProvider {
    /** Attests nothing; callers that need an attestation treat it as absent. */
    PlatformAppAttestationProvider NONE = request -> null;

    String attestationFor(PlatformAppAttestationRequest request);
}
