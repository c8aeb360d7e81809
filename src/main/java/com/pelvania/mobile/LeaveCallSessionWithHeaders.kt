/*
 * Overload of leaveCallSession that skips header resolution and sends the caller-supplied
 * extraHeaders unchanged with the native auth API client's leave request for the session id.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal suspend fun leaveCallSession(
    callbacks: NativeCallRuntimeCallbacks,
    snapshot: NativeAuthSessionSnapshot,
    sessionId: String,
    extraHeaders: Map<String, String>
): NativeCallSession {
    val client = callbacks.requireNativeAuthApiClient()
    return client.leaveCallSession(
        snapshot,
        sessionId,
        extraHeaders
    )
}
