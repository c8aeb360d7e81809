/*
 * A login function that ignores all of its arguments and calls unsupported with the operation name
 * "login" instead of logging in.
 */
package com.pelvania.mobile.auth

private class UnsupportedLoginLambda : suspend (String, String, com.pelvania.mobile.auth.NativeAuthSessionSnapshot?) -> com.pelvania.mobile.auth.NativePasswordLoginResult {
    /**
     * None of the arguments, the password included, is ever read.
     */
    override suspend operator fun invoke(
        account: String,
        password: String,
        recoverySession: com.pelvania.mobile.auth.NativeAuthSessionSnapshot?,
    ) = unsupported("login")
}
