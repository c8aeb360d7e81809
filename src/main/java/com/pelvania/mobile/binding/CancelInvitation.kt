/*
 * Placeholder for cancelling an invitation: invoke takes a snapshot and two strings, ignores them,
 * and, typed Nothing, never returns normally.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class CancelInvitation : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
    ): Nothing = unsupported("cancelInvitation")
}
