package com.platform.sdk.auth;

/** The channel to the system Account Broker. */
public interface AccountBrokerTransport {
    boolean isAvailable();

    /** The broker's answer, or null when it gave none. */
    AccountBrokerResponse exchange(AccountBrokerRequest request);

    /** Throws AccountBrokerException unless the referenced session is still active. */
    void requireActive(AccountSessionReference session);
}
