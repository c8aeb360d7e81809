/*
 * Callback that receives broker diagnostics; NONE ignores each one.
 */
package com.platform.sdk.auth;

@FunctionalInterface
public interface AccountBrokerDiagnosticListener {
    AccountBrokerDiagnosticListener NONE = diagnostic -> {};

    void onDiagnostic(AccountBrokerDiagnostic diagnostic);
}
