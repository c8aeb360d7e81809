/*
 * Takes a session snapshot and never returns normally, since unsupported("refreshSession") has
 * type Nothing.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RefreshSessionUnsupported : suspend (NativeAuthSessionSnapshot) -> Nothing {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): Nothing = unsupported("refreshSession")
}
