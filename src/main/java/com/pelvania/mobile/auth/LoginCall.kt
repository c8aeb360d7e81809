/*
 * Email, password and snapshot go unread; unsupported("login") supplies the login result.
 */
package com.pelvania.mobile.auth

private class LoginCall {
    suspend operator fun invoke(email: String, password: String, snapshot: NativeAuthSessionSnapshot): NativePasswordLoginResult =
        unsupported("login")
}
