/*
 * Accepts a session snapshot and discards it, for callers that need a no-op handler.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object IgnoreSnapshot : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = Unit
}
