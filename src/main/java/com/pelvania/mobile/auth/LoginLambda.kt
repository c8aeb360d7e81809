/*
 * A suspending three-argument function that forwards account, password and an optional recovery
 * session to PlatformPelvaniaAuthClient.login and returns its password-login result unchanged.
 */
package com.pelvania.mobile.auth

private class LoginLambda(private val client: com.pelvania.mobile.auth.PlatformPelvaniaAuthClient) : suspend (String, String, com.pelvania.mobile.auth.NativeAuthSessionSnapshot?) -> com.pelvania.mobile.auth.NativePasswordLoginResult {
    /**
     * A null recoverySession is passed through to the client as null, and this class adds no
     * checks of its own.
     */
    override suspend operator fun invoke(
        account: String,
        password: String,
        recoverySession: com.pelvania.mobile.auth.NativeAuthSessionSnapshot?,
    ) = client.login(account, password, recoverySession)
}
