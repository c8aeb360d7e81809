/*
 * Parses the broker's account deletion status reply into an immutable value. fromJson rejects
 * credential fields and requires identity_domain and product_id "phone" before it reads the status
 * fields. The constructor then enforces the allowed lifecycle and deletion pairs.
 * deletion_request_id, effective_after and requested_at may be absent, but any present value must
 * be valid.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

public final class PhoneAccountDeletionStatus {
    private final String accountId;
    private final String accountLifecycleStatus;
    private final String deletionStatus;
    private final boolean cancellationAllowed;
    private final String deletionRequestId;
    private final String effectiveAfter;
    private final String requestedAt;

    private PhoneAccountDeletionStatus(
            String accountId, String accountLifecycleStatus, String deletionStatus,
            boolean cancellationAllowed, String deletionRequestId,
            String effectiveAfter, String requestedAt) {
        // A blank id throws, but the stored value is the original, untrimmed string.
        this.accountId = required(accountId, "account_id");
        // account_lifecycle_status must be active or deletion_requested, and deletion_status must
        // be one of three known values. Both are checked before their combination.
        if (!"active".equals(accountLifecycleStatus)
                && !"deletion_requested".equals(accountLifecycleStatus)) {
            throw new IllegalArgumentException("account_lifecycle_status is invalid");
        }
        if (!"not_requested".equals(deletionStatus) && !"cooling_off".equals(deletionStatus)
                && !"finalization_pending".equals(deletionStatus)) {
            throw new IllegalArgumentException("deletion_status is invalid");
        }
        // The valid pairs are active with not_requested, and deletion_requested with cooling_off
        // or finalization_pending. For example, active with cooling_off fails here.
        if ("active".equals(accountLifecycleStatus)
                && !"not_requested".equals(deletionStatus)) {
            throw new IllegalArgumentException("active lifecycle requires not_requested deletion status");
        }
        // deletion_requested with not_requested fails here. Together with the check above, this
        // leaves only the three valid pairs.
        if ("deletion_requested".equals(accountLifecycleStatus)
                && "not_requested".equals(deletionStatus)) {
            throw new IllegalArgumentException("deletion_requested lifecycle requires a pending status");
        }
        this.accountLifecycleStatus = accountLifecycleStatus;
        this.deletionStatus = deletionStatus;
        // cancellationAllowed is not checked against the status pair, so any boolean is kept.
        this.cancellationAllowed = cancellationAllowed;
        // null is kept as null, but an empty or blank string is rejected.
        this.deletionRequestId = optional(deletionRequestId, "deletion_request_id");
        // null is kept as null, while a present value must parse as an instant.
        this.effectiveAfter = instant(effectiveAfter, "effective_after");
        this.requestedAt = instant(requestedAt, "requested_at");
    }

    public String accountId() { return accountId; }
    public String accountLifecycleStatus() { return accountLifecycleStatus; }
    public String deletionStatus() { return deletionStatus; }
    public boolean cancellationAllowed() { return cancellationAllowed; }
    public String deletionRequestId() { return deletionRequestId; }
    public String effectiveAfter() { return effectiveAfter; }
    public String requestedAt() { return requestedAt; }

    /**
     * Checks the domain and product first, then hands the raw field values to the constructor for
     * the rest of the validation.
     */
    static PhoneAccountDeletionStatus fromJson(String body) {
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(body);
        exact(PlatformJson.requiredString(body, "identity_domain"), "phone",
                "identity_domain");
        exact(PlatformJson.requiredString(body, "product_id"), "phone", "product_id");
        return new PhoneAccountDeletionStatus(
                PlatformJson.requiredString(body, "account_id"),
                PlatformJson.requiredString(body, "account_lifecycle_status"),
                PlatformJson.requiredString(body, "deletion_status"),
                PlatformJson.requiredBoolean(body, "cancellation_allowed"),
                PlatformJson.stringField(body, "deletion_request_id"),
                PlatformJson.stringField(body, "effective_after"),
                PlatformJson.stringField(body, "requested_at"));
    }

    private static void exact(String actual, String expected, String name) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException(name + " must be " + expected);
        }
    }

    /**
     * Unlike the other validators, this returns the value as given, without trimming.
     */
    private static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    private static String optional(String value, String name) {
        return value == null ? null : required(value, name);
    }

    private static String instant(String value, String name) {
        // A null value means the field is absent and is allowed. Only a present value is parsed.
        if (value == null) return null;
        try { Instant.parse(value); return value; } catch (RuntimeException e) {
            throw new IllegalArgumentException(name + " must be an RFC3339 timestamp", e);
        }
    }
}
