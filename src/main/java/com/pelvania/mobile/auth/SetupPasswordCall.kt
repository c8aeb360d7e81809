/*
 * Takes a snapshot and a password, reads neither, and returns the snapshot from
 * unsupported("setupPassword").
 */
package com.pelvania.mobile.auth

private class SetupPasswordCall {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER")
        snapshot: NativeAuthSessionSnapshot,
        @Suppress("UNUSED_PARAMETER")
        password: String,
    ): NativeAuthSessionSnapshot {
        return unsupported("setupPassword")
    }
}
