/*
 * Adapts a three-argument unpair call to a four-argument suspend function type. Each invoke passes
 * the snapshot and both strings, in order, to the wrapped call. It returns the call's unpair
 * response unchanged.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse

class UnpairRelationshipInvocation(
    private val unpairRelationshipCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> NativeRelationshipUnpairResponse,
) : suspend (NativeAuthSessionSnapshot, String, String, Map<String, String>) -> NativeRelationshipUnpairResponse {
    // The map argument is accepted but not forwarded to the call.
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        first: String,
        second: String,
        map: Map<String, String>,
    ): NativeRelationshipUnpairResponse =
        unpairRelationshipCall(
            snapshot,
            first,
            second,
        )
}
