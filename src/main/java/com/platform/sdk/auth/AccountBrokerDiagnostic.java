/*
 * Immutable diagnostic record whose constructor validates every field, so an instance only holds
 * short identifier-like strings and bounded numbers. Required text fields go through safe, which
 * throws on bad input. The two error fields go through optionalSafe, which falls back to empty or
 * "UNCLASSIFIED" instead of failing. toString prints every field but leaves out the error fields
 * when they are empty.
 */
package com.platform.sdk.auth;

public final class AccountBrokerDiagnostic {
    /**
     * Value to pass as refreshReason when no refresh took place; it satisfies the pattern in safe.
     */
    public static final String REFRESH_REASON_NOT_APPLICABLE = "not_applicable";

    /**
     * 86,400,000 ms is 24 hours, the largest accepted duration.
     */
    private static final long MAX_DURATION_MILLIS = 86_400_000L;

    private final String code;
    private final String stage;
    private final String operation;
    private final String outcome;
    private final String refreshReason;
    private final long durationMillis;
    private final String errorCode;
    private final String errorType;
    private final int scopeCount;
    private final boolean retry;

    public AccountBrokerDiagnostic(
            String code,
            String stage,
            String operation,
            String outcome,
            String refreshReason,
            long durationMillis,
            String errorCode,
            String errorType,
            int scopeCount,
            boolean retry) {
        this.code = safe(code, "code");
        this.stage = safe(stage, "stage");
        this.operation = safe(operation, "operation");
        this.outcome = safe(outcome, "outcome");
        this.refreshReason = safe(refreshReason, "refreshReason");
        // Both bounds are inclusive: 0 and 86,400,000 are accepted, while -1 and 86,400,001 throw.
        if (durationMillis < 0L || durationMillis > MAX_DURATION_MILLIS) {
            throw new IllegalArgumentException("durationMillis is invalid");
        }
        this.durationMillis = durationMillis;
        this.errorCode = optionalSafe(errorCode, "errorCode");
        this.errorType = optionalSafe(errorType, "errorType");
        // Accepts 0 through 16 scopes; 17 throws.
        if (scopeCount < 0 || scopeCount > 16) {
            throw new IllegalArgumentException("scopeCount is invalid");
        }
        this.scopeCount = scopeCount;
        this.retry = retry;
    }

    public String code() {
        return code;
    }

    public String stage() {
        return stage;
    }

    public String operation() {
        return operation;
    }

    public String outcome() {
        return outcome;
    }

    public String refreshReason() {
        return refreshReason;
    }

    public long durationMillis() {
        return durationMillis;
    }

    public String errorCode() {
        return errorCode;
    }

    public String errorType() {
        return errorType;
    }

    public int scopeCount() {
        return scopeCount;
    }

    public boolean retry() {
        return retry;
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder("AccountBrokerDiagnostic{code='")
                .append(code)
                .append("', stage='")
                .append(stage)
                .append("', operation='")
                .append(operation)
                .append("', outcome='")
                .append(outcome)
                .append("', refreshReason='")
                .append(refreshReason)
                .append("', durationMillis=")
                .append(durationMillis)
                .append(", scopeCount=")
                .append(scopeCount)
                .append(", retry=")
                .append(retry);
        // The error fields are never null, because optionalSafe turns null or blank into an empty
        // string, and empty means none was given.
        if (!errorCode.isEmpty()) {
            value.append(", errorCode='").append(errorCode).append('\'');
        }
        if (!errorType.isEmpty()) {
            value.append(", errorType='").append(errorType).append('\'');
        }
        return value.append('}').toString();
    }

    private static String safe(String raw, String field) {
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        String value = raw.trim();
        // One letter followed by up to 63 letters, digits, underscores, dots or dashes, so 1 to 64
        // characters. "token.refresh" passes; "1st" or a value with spaces inside fails.
        if (!value.matches("[A-Za-z][A-Za-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException(field + " is invalid");
        }
        return value;
    }

    private static String optionalSafe(String raw, String field) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String value = raw.trim();
        if (!value.matches("[A-Za-z][A-Za-z0-9_.-]{0,63}")) {
            // A present but malformed error value is replaced instead of rejected, so a bad error
            // string never aborts building the diagnostic.
            return "UNCLASSIFIED";
        }
        return value;
    }
}
