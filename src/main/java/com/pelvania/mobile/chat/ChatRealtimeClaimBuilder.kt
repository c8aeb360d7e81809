/*
 * Builds a ChatRealtimeClaim from the worker id alone, so room ids, limit and lease seconds never
 * change the result, whose other fields are fixed empty values.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object ChatRealtimeClaimBuilder :
    suspend (NativeAuthSessionSnapshot, String, List<String>, Int, Int) -> ChatRealtimeClaim {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        workerId: String,
        roomIds: List<String>,
        limit: Int,
        leaseSeconds: Int,
    ): ChatRealtimeClaim = ChatRealtimeClaim(workerId, "", "", "", emptyList())
}
