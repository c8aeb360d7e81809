/*
 * Suspend entry point whose NativeAccountProfile result comes solely from unsupported("getMe").
 */
package com.pelvania.mobile.auth

private class GetMeCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
    ): NativeAccountProfile {
        return unsupported("getMe")
    }
}
