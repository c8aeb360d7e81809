/*
 * Parses the broker's JSON reply to an account deletion request or a deletion cancellation into an
 * immutable result. The two static factories choose the mode. Both modes reject credential fields
 * and require identity_domain and product_id "phone", revocation_status "completed",
 * reauthentication_required true and at least one revoked session. Each mode then requires its own
 * fixed lifecycle, deletion status and next action. Timestamps are checked with Instant.parse but
 * kept as the original strings.
 */
package com.platform.sdk.auth;

import com.platform.sdk.core.PlatformJson;

import java.time.Instant;

public final class PhoneAccountDeletionResult {
    private final String accountId;
    private final String deletionRequestId;
    private final String accountLifecycleStatus;
    private final String deletionStatus;
    private final long sessionsRevoked;
    private final String nextAction;
    private final boolean idempotent;
    private final String eventAt;
    private final String effectiveAfter;

    /**
     * Any failed check throws IllegalArgumentException from inside the constructor, so no partly
     * filled result escapes.
     */
    private PhoneAccountDeletionResult(String body, boolean cancellation) {
        // Runs before any field is read, so a body with credential fields is rejected whatever
        // else it holds.
        PhoneAuthResponseValidation.rejectForbiddenCredentialFields(body);
        exact(PlatformJson.requiredString(body, "identity_domain"), "phone",
                "identity_domain");
        exact(PlatformJson.requiredString(body, "product_id"), "phone", "product_id");
        accountId = PlatformJson.requiredString(body, "account_id");
        deletionRequestId = PlatformJson.requiredString(body, "deletion_request_id");
        accountLifecycleStatus = PlatformJson.requiredString(body, "account_lifecycle_status");
        deletionStatus = PlatformJson.requiredString(body, "deletion_status");
        exact(PlatformJson.requiredString(body, "revocation_status"), "completed",
                "revocation_status");
        // false is rejected here. Whether a missing key is rejected depends on requiredBoolean.
        if (!PlatformJson.requiredBoolean(body, "reauthentication_required")) {
            throw new IllegalArgumentException("reauthentication_required must be true");
        }
        sessionsRevoked = PlatformJson.requiredLong(body, "sessions_revoked");
        // 0 or any negative count is rejected, so a success always reports at least one revoked
        // session.
        if (sessionsRevoked < 1L) {
            throw new IllegalArgumentException("sessions_revoked must be positive");
        }
        nextAction = PlatformJson.requiredString(body, "next_action");
        idempotent = PlatformJson.requiredBoolean(body, "idempotent");
        // A cancellation must show active, cancelled and normal_login, and it takes its event time
        // from cancelled_at.
        if (cancellation) {
            exact(accountLifecycleStatus, "active", "account_lifecycle_status");
            exact(deletionStatus, "cancelled", "deletion_status");
            exact(nextAction, "normal_login", "next_action");
            eventAt = instant(PlatformJson.requiredString(body, "cancelled_at"), "cancelled_at");
            // A cancellation has no effective time, so effectiveAfter() returns null in this mode.
            effectiveAfter = null;
        } else {
            // A deletion request must show deletion_requested, cooling_off and
            // manage_account_deletion.
            exact(accountLifecycleStatus, "deletion_requested", "account_lifecycle_status");
            exact(deletionStatus, "cooling_off", "deletion_status");
            exact(nextAction, "manage_account_deletion", "next_action");
            // Only the request mode reads cancellation_allowed, and it must be true.
            if (!PlatformJson.requiredBoolean(body, "cancellation_allowed")) {
                throw new IllegalArgumentException("cancellation_allowed must be true");
            }
            // eventAt holds requested_at in this mode and cancelled_at in the cancellation mode.
            eventAt = instant(PlatformJson.requiredString(body, "requested_at"), "requested_at");
            effectiveAfter = instant(PlatformJson.requiredString(body, "effective_after"),
                    "effective_after");
        }
    }

    public String accountId() { return accountId; }
    public String deletionRequestId() { return deletionRequestId; }
    public String accountLifecycleStatus() { return accountLifecycleStatus; }
    public String deletionStatus() { return deletionStatus; }
    public String eventAt() { return eventAt; }
    public String effectiveAfter() { return effectiveAfter; }
    public long sessionsRevoked() { return sessionsRevoked; }
    public String nextAction() { return nextAction; }
    public boolean idempotent() { return idempotent; }

    /**
     * Package-private, for a deletion request reply.
     */
    static PhoneAccountDeletionResult requestedFromJson(String body) {
        return new PhoneAccountDeletionResult(body, false);
    }

    /**
     * Package-private, for a cancellation reply.
     */
    static PhoneAccountDeletionResult cancelledFromJson(String body) {
        return new PhoneAccountDeletionResult(body, true);
    }

    /**
     * Compares with expected.equals, so a null actual value fails with the same message instead of
     * a NullPointerException.
     */
    private static void exact(String actual, String expected, String name) {
        if (!expected.equals(actual)) {
            throw new IllegalArgumentException(name + " must be " + expected);
        }
    }

    /**
     * Returns the input unchanged once Instant.parse accepts it, so callers get the broker's exact
     * text. Any parse failure, including null, becomes an IllegalArgumentException with the field
     * name.
     */
    private static String instant(String value, String name) {
        try { Instant.parse(value); return value; } catch (RuntimeException e) {
            throw new IllegalArgumentException(name + " must be an RFC3339 timestamp", e);
        }
    }
}
