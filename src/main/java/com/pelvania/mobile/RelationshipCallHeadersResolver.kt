/*
 * Adapts the activity into a two-argument function that returns whatever relationship call headers
 * the activity resolves for a given auth snapshot and session id.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RelationshipCallHeadersResolver(
    private val activity: MainActivity
) : (NativeAuthSessionSnapshot, String) -> Map<String, String> {
    override fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        sessionId: String,
    ): Map<String, String> {
        return activity.resolveRelationshipCallHeaders(
            snapshot,
            sessionId,
        )
    }
}
