/*
 * A success-field mapper for MFA verification that delegates to authFlowSessionFields.
 */
package com.pelvania.mobile.auth

object VerifyPasswordLoginMfaSessionFields : (NativeAuthSessionSnapshot) -> Map<String, String> {
    override fun invoke(session: NativeAuthSessionSnapshot): Map<String, String> = authFlowSessionFields(session)
}
