package com.platform.sdk.auth;

/** An Account Broker failure with a stable code such as ACCOUNT_BROKER_UNAVAILABLE. */
public final class AccountBrokerException extends RuntimeException {
    private final String code;

    public AccountBrokerException(String code, String message) {
        super(message);
        this.code = code;
    }

    public AccountBrokerException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String code() {
        return code;
    }
}
