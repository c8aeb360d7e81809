package com.platform.sdk.auth;

/** A failed sign-in or account-context call: HTTP status (0 for a local check) and a code. */
public final class OidcException extends RuntimeException {
    private final int statusCode;
    private final String code;

    public OidcException(int statusCode, String code, String message) {
        super(message);
        this.statusCode = statusCode;
        this.code = code;
    }

    public int statusCode() { return statusCode; }
    public String code() { return code; }
}
