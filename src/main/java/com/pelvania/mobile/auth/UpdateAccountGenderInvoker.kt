/*
 * Adapts a three-argument gender update to an injected two-argument function; the rest argument is
 * accepted but not forwarded.
 */
package com.pelvania.mobile.auth

private class UpdateAccountGenderInvoker(private val updateAccountGenderCall: suspend (NativeAuthSessionSnapshot, String) -> NativeAuthSessionSnapshot,) {
    suspend operator fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        gender: String,
        @Suppress("UNUSED_PARAMETER")
        rest: String,
    ): NativeAuthSessionSnapshot {
        // Whatever snapshot the injected function produces is returned unchanged.
        return updateAccountGenderCall(snapshot, gender)
    }
}
