/*
 * Snapshot and gender are both unread, and the returned snapshot comes entirely from
 * unsupported("updateAccountGender").
 */
package com.pelvania.mobile.auth

private class UpdateAccountGenderCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
        @Suppress("UNUSED_PARAMETER")
        gender: String,
    ): NativeAuthSessionSnapshot {
        return unsupported("updateAccountGender")
    }
}
