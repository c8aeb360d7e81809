/*
 * Placeholder for revoking an invitation: invoke takes a snapshot and two strings and, being typed
 * Nothing, never returns normally.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class RevokeInvitation : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
    ): Nothing = unsupported("revokeInvitation")
}
