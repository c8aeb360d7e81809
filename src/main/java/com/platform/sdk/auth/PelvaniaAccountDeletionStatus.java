/*
 * Parses a Pelvania deletion-status JSON response into an immutable value and refuses any field
 * combination that is neither a plain active account nor a pending deletion. fromJson first passes
 * the permitted field names to the lifecycle validator and checks that identity_domain and
 * product_id are both "pelvania". It then reads each field and hands them to the private
 * constructor, which trims account_id and enforces the state rules. Optional fields come back as
 * null when absent, and are otherwise trimmed and length-checked, with timestamps also normalized.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/** Credential-free Pelvania Account deletion status. */
public final class PelvaniaAccountDeletionStatus {
    private final String accountId;
    private final String accountLifecycleStatus;
    private final String deletionStatus;
    private final boolean cancellationAllowed;
    private final String deletionRequestId;
    private final String effectiveAfter;
    private final String requestedAt;

    private PelvaniaAccountDeletionStatus(
        String accountId,
        String accountLifecycleStatus,
        String deletionStatus,
        boolean cancellationAllowed,
        String deletionRequestId,
        String effectiveAfter,
        String requestedAt
    ) {
        // Only account_id is trimmed and capped here, at 160 characters; the other strings arrive
        // already checked by fromJson, the only caller of this private constructor.
        this.accountId = bounded(accountId, "account_id", 160);
        this.accountLifecycleStatus = accountLifecycleStatus;
        this.deletionStatus = deletionStatus;
        this.cancellationAllowed = cancellationAllowed;
        this.deletionRequestId = deletionRequestId;
        this.effectiveAfter = effectiveAfter;
        this.requestedAt = requestedAt;
        // The no-deletion state needs every deletion field to be null and cancellation off, so an
        // active account that still carries a leftover request id fails.
        final boolean noDeletion = "active".equals(accountLifecycleStatus)
            && "not_requested".equals(deletionStatus)
            && !cancellationAllowed
            && deletionRequestId == null
            && effectiveAfter == null
            && requestedAt == null;
        // A pending deletion needs all three deletion fields. Cancellation may be on only while
        // cooling_off, so finalization_pending with cancellation_allowed true is refused, while
        // cooling_off with it false still passes.
        final boolean effectiveDeletion = "deletion_requested".equals(accountLifecycleStatus)
            && ("cooling_off".equals(deletionStatus) || "finalization_pending".equals(deletionStatus))
            && deletionRequestId != null
            && effectiveAfter != null
            && requestedAt != null
            && !("finalization_pending".equals(deletionStatus) && cancellationAllowed);
        // Both checks false means a mix such as lifecycle active with deletion_status cooling_off,
        // which is rejected before the object is returned.
        if (!noDeletion && !effectiveDeletion) throw new IllegalArgumentException("deletion status is inconsistent");
    }

    public String accountId() { return accountId; }
    public String accountLifecycleStatus() { return accountLifecycleStatus; }
    public String deletionStatus() { return deletionStatus; }
    public boolean cancellationAllowed() { return cancellationAllowed; }
    public String deletionRequestId() { return deletionRequestId; }
    public String effectiveAfter() { return effectiveAfter; }
    public String requestedAt() { return requestedAt; }

    static PelvaniaAccountDeletionStatus fromJson(String json) {
        PelvaniaLifecycleResponseValidation.rejectUnknownSensitiveOrStructured(
            json,
            "account_id",
            "identity_domain",
            "product_id",
            "account_lifecycle_status",
            "deletion_status",
            "cancellation_allowed",
            "deletion_request_id",
            "effective_after",
            "requested_at"
        );
        // identity_domain and product_id are each checked against "pelvania" and then dropped. They
        // are never stored on the instance.
        requirePelvania(json);
        return new PelvaniaAccountDeletionStatus(
            PlatformJson.requiredString(json, "account_id"),
            PlatformJson.requiredString(json, "account_lifecycle_status"),
            PlatformJson.requiredString(json, "deletion_status"),
            PlatformJson.requiredBoolean(json, "cancellation_allowed"),
            optional(json, "deletion_request_id", false),
            optional(json, "effective_after", true),
            optional(json, "requested_at", true)
        );
    }

    private static void requirePelvania(String json) {
        PelvaniaLifecycleResponseValidation.requireExact(
            PlatformJson.requiredString(json, "identity_domain"),
            "pelvania",
            "identity_domain"
        );
        PelvaniaLifecycleResponseValidation.requireExact(
            PlatformJson.requiredString(json, "product_id"),
            "pelvania",
            "product_id"
        );
    }

    private static String optional(String json, String fieldName, boolean timestamp) {
        String field = PlatformJson.stringField(json, fieldName);
        // A null from stringField counts as missing; a present but blank string fails in bounded
        // instead of becoming null.
        if (field == null) return null;
        final String value = bounded(field, fieldName, 256);
        if (timestamp) {
            try {
                // Reparsing and rendering through Instant.toString stores the canonical instant
                // text rather than the server's exact spelling, and any parse failure is reported
                // as a format error naming this field.
                return Instant.parse(value).toString();
            } catch (RuntimeException error) {
                throw new IllegalArgumentException(fieldName + " must be an RFC3339 timestamp");
            }
        }
        return value;
    }

    private static String bounded(String value, String name, int max) {
        // Length is measured after trimming, so surrounding whitespace never counts toward max,
        // and the stored value is the trimmed one.
        if (value == null || value.trim().isEmpty() || value.trim().length() > max) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value.trim();
    }
}
