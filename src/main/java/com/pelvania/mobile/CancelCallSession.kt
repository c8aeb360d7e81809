/*
 * Cancels a call session through the native auth API client, sending the relationship call headers
 * that the callbacks resolve for this snapshot and session id, and returns the client's resulting
 * session.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal suspend fun cancelCallSession(
    callbacks: NativeCallRuntimeCallbacks,
    snapshot: NativeAuthSessionSnapshot,
    sessionId: String
): NativeCallSession {
    val client = callbacks.requireNativeAuthApiClient()
    val headers = callbacks.resolveRelationshipCallHeaders(snapshot, sessionId)
    return client.cancelCallSession(
        snapshot,
        sessionId,
        headers
    )
}
