/*
 * Placeholder for confirming an invitation: invoke takes a session snapshot and three strings,
 * ignores all of them, and, being typed Nothing, never returns normally.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

class ConfirmInvitation : suspend (NativeAuthSessionSnapshot, String, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
        third: String,
    ): Nothing = unsupported("confirmInvitation")
}
