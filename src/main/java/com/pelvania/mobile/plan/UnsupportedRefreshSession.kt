/*
 * Answers every refresh by calling unsupportedContract with the name refreshSession and ignores
 * the snapshot.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class UnsupportedRefreshSession : suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot {
    override suspend fun invoke(snapshot: NativeAuthSessionSnapshot): NativeAuthSessionSnapshot = unsupportedContract("refreshSession")
}
