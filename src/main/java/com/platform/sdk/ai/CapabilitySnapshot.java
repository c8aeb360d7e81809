/*
 * Immutable view of the capabilities evaluated for one product: the snapshot version, tier,
 * feature codes, per-capability availability, and the evaluation and expiry times. The times are
 * kept as the strings given.
 */
package com.platform.sdk.ai;

import java.util.Collections;
import java.util.List;

/** The product's capability snapshot; tierCode is null for product "phone". */
public final class CapabilitySnapshot {
    private final String snapshotVersion;
    private final String productId;
    private final String tierCode;
    private final List<String> featureCodes;
    private final List<AiCapabilityAvailability> aiCapabilities;
    private final String evaluatedAt;
    private final String expiresAt;

    CapabilitySnapshot(String snapshotVersion, String productId, String tierCode, List<String> featureCodes,
                       List<AiCapabilityAvailability> aiCapabilities, String evaluatedAt, String expiresAt) {
        this.snapshotVersion = snapshotVersion;
        this.productId = productId;
        this.tierCode = tierCode;
        // unmodifiableList wraps the given list without copying it. Callers cannot change it
        // through featureCodes(), but a later change to the list passed in would show through. A
        // null list throws NullPointerException here.
        this.featureCodes = Collections.unmodifiableList(featureCodes);
        // Same wrapping as featureCodes. The aiCapabilities() getter returns this read-only view.
        this.aiCapabilities = Collections.unmodifiableList(aiCapabilities);
        this.evaluatedAt = evaluatedAt;
        this.expiresAt = expiresAt;
    }

    public String snapshotVersion() { return snapshotVersion; }
    public String productId() { return productId; }
    public String tierCode() { return tierCode; }
    public List<String> featureCodes() { return featureCodes; }
    public List<AiCapabilityAvailability> aiCapabilities() { return aiCapabilities; }
    public String evaluatedAt() { return evaluatedAt; }
    public String expiresAt() { return expiresAt; }
}
