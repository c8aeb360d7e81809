/*
 * Turns the JSON body of an account deletion request or cancellation command into an immutable
 * typed result. requested and cancelled first run commonValidation with their own extra timestamp
 * fields. They then require exact status values for their command and finally call create, which
 * reads the fields into the constructor. The constructor trims the identifiers and checks their
 * lengths, turns the timestamp into its canonical Instant text and requires at least one revoked
 * session.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

/** Typed result of Pelvania-specific deletion request and cancellation commands. */
public final class PelvaniaAccountDeletionCommandResult {

    /**
     * Typed result of Pelvania deletion and cancellation commands.
     */
    private final String accountId;
    private final String deletionRequestId;
    private final String accountLifecycleStatus;
    private final String deletionStatus;
    /**
     * Holds the canonical string form of the parsed Instant, not the raw text from the body.
     */
    private final String occurredAt;
    private final long sessionsRevoked;
    private final String nextAction;
    private final boolean idempotent;

    private PelvaniaAccountDeletionCommandResult(String accountId, String deletionRequestId,
            String accountLifecycleStatus, String deletionStatus, String occurredAt,
            long sessionsRevoked, String nextAction, boolean idempotent) {
        // Limits apply after trimming: 160 characters for account_id, 256 for deletion_request_id
        // and 64 for the timestamp.
        this.accountId = bounded(accountId, "account_id", 160);
        this.deletionRequestId = bounded(deletionRequestId, "deletion_request_id", 256);
        // Stored unchecked here. Both factory methods have already required an exact value for
        // this field, as well as for deletion_status and next_action.
        this.accountLifecycleStatus = accountLifecycleStatus;
        this.deletionStatus = deletionStatus;
        // bounded also runs inside this try, so a blank or overlong timestamp is reported with the
        // timestamp message too.
        try {
            this.occurredAt = Instant.parse(bounded(occurredAt, "occurred_at", 64)).toString();
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("occurred_at must be an RFC3339 timestamp");
        }
        // Zero or a negative count is rejected; 1 is the smallest value accepted.
        if (sessionsRevoked < 1L) {
            throw new IllegalArgumentException("sessions_revoked must be positive");
        }
        this.sessionsRevoked = sessionsRevoked;
        this.nextAction = nextAction;
        this.idempotent = idempotent;
    }

    public String accountId() { return accountId; }
    public String deletionRequestId() { return deletionRequestId; }
    public String accountLifecycleStatus() { return accountLifecycleStatus; }
    public String deletionStatus() { return deletionStatus; }
    public String occurredAt() { return occurredAt; }
    public long sessionsRevoked() { return sessionsRevoked; }
    public String nextAction() { return nextAction; }
    public boolean idempotent() { return idempotent; }

    /**
     * requested_at, effective_after and cancellation_allowed are allowed here on top of the shared
     * field names, for 14 names in all.
     */
    static PelvaniaAccountDeletionCommandResult requested(String body) {
        commonValidation(body,
                "requested_at", "effective_after", "cancellation_allowed");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "account_lifecycle_status"),
                "deletion_requested", "account_lifecycle_status");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "deletion_status"),
                "cooling_off", "deletion_status");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "next_action"),
                "manage_account_deletion", "next_action");
        if (!PlatformJson.requiredBoolean(body, "cancellation_allowed")) {
            throw new IllegalArgumentException("cancellation_allowed must be true");
        }
        // These two parses sit outside any catch, so a malformed value here propagates as the
        // parser's own exception rather than IllegalArgumentException.
        Instant requestedAt = Instant.parse(PlatformJson.requiredString(body, "requested_at"));
        Instant effectiveAfter = Instant.parse(PlatformJson.requiredString(body, "effective_after"));
        // The check is strict: an effective_after equal to requested_at is rejected.
        if (!effectiveAfter.isAfter(requestedAt)) {
            throw new IllegalArgumentException("effective_after must be after requested_at");
        }
        // requested_at becomes occurredAt for a deletion request.
        return create(body, "requested_at");
    }

    /**
     * Only cancelled_at is added to the shared field names, for 12 names in all.
     */
    static PelvaniaAccountDeletionCommandResult cancelled(String body) {
        commonValidation(body, "cancelled_at");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "account_lifecycle_status"),
                "active", "account_lifecycle_status");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "deletion_status"),
                "cancelled", "deletion_status");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "next_action"),
                "normal_login", "next_action");
        // cancelled_at becomes occurredAt for a cancellation.
        return create(body, "cancelled_at");
    }

    /**
     * The checks shared by both commands: identity_domain and product_id must be "pelvania",
     * revocation_status must be "completed" and reauthentication_required must be true.
     */
    private static void commonValidation(String body, String... timestampFields) {
        // Field names allowed in both command responses; each caller appends its own timestamp
        // names before the combined list is checked against the body.
        String[] result = {"account_id", "identity_domain", "product_id",
                "deletion_request_id", "account_lifecycle_status", "deletion_status",
                "revocation_status", "sessions_revoked", "reauthentication_required",
                "next_action", "idempotent"};
        String[] fields = new String[result.length + timestampFields.length];
        System.arraycopy(result, 0, fields, 0, result.length);
        System.arraycopy(timestampFields, 0, fields, result.length, timestampFields.length);
        // Runs before any value is read, so the body is screened against the combined list first.
        PelvaniaLifecycleResponseValidation.rejectUnknownSensitiveOrStructured(body, fields);
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "identity_domain"),
                "pelvania", "identity_domain");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "product_id"),
                "pelvania", "product_id");
        PelvaniaLifecycleResponseValidation.requireExact(
                PlatformJson.requiredString(body, "revocation_status"),
                "completed", "revocation_status");
        if (!PlatformJson.requiredBoolean(body, "reauthentication_required")) {
            throw new IllegalArgumentException("reauthentication_required must be true");
        }
    }

    /**
     * Reads the fields again after validation and passes them to the constructor, which applies
     * the length, timestamp and count rules. A missing idempotent flag or sessions_revoked fails
     * at this point.
     */
    private static PelvaniaAccountDeletionCommandResult create(String body, String timestampField) {
        return new PelvaniaAccountDeletionCommandResult(
                PlatformJson.requiredString(body, "account_id"),
                PlatformJson.requiredString(body, "deletion_request_id"),
                PlatformJson.requiredString(body, "account_lifecycle_status"),
                PlatformJson.requiredString(body, "deletion_status"),
                PlatformJson.requiredString(body, timestampField),
                PlatformJson.requiredLong(body, "sessions_revoked"),
                PlatformJson.requiredString(body, "next_action"),
                PlatformJson.requiredBoolean(body, "idempotent"));
    }

    /**
     * Returns the trimmed value. Null, blank and over-length input all throw with the same "is
     * invalid" message.
     */
    private static String bounded(String value, String name, int maximum) {
        if (value == null || value.trim().isEmpty() || value.trim().length() > maximum) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return value.trim();
    }
}
