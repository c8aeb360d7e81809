/*
 * Carries the five values an attestation provider receives, each required non-null. The config
 * constructor copies the app binding and installation from PlatformSdkConfig and adds the
 * operation name.
 */
package com.platform.sdk.core;

import java.util.Objects;

/** What an attestation is asked for: the calling app's binding and the operation it attests. */
public final class PlatformAppAttestationRequest {
    private final String productId;
    private final String clientId;
    private final String appId;
    private final String installationId;
    private final String operation;

    /**
     * Delegates, so a null installation id or other config value fails there with a
     * NullPointerException naming that field.
     */
    public PlatformAppAttestationRequest(PlatformSdkConfig config, String operation) {
        this(config.productId(), config.clientId(), config.appId(), config.installationId(), operation);
    }

    public PlatformAppAttestationRequest(
        String productId, String clientId, String appId, String installationId, String operation) {
        this.productId = Objects.requireNonNull(productId, "productId");
        this.clientId = Objects.requireNonNull(clientId, "clientId");
        this.appId = Objects.requireNonNull(appId, "appId");
        this.installationId = Objects.requireNonNull(installationId, "installationId");
        this.operation = Objects.requireNonNull(operation, "operation");
    }

    public String productId() {
        return productId;
    }

    public String clientId() {
        return clientId;
    }

    public String appId() {
        return appId;
    }

    public String installationId() {
        return installationId;
    }

    public String operation() {
        return operation;
    }
}
