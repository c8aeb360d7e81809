/*
 * Adapts the call runtime callbacks into a lookup of remembered relationship call headers for a
 * session and call session id; a null result from the callbacks is returned as is.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallRuntimeCallbacks

internal class RememberedRelationshipCallHeadersLookup(
    private val callbacks: NativeCallRuntimeCallbacks
) : (NativeAuthSessionSnapshot, String) -> Map<String, String>? {
    override fun invoke(
        session: NativeAuthSessionSnapshot,
        callSessionId: String
    ): Map<String, String>? = callbacks.resolveRememberedRelationshipCallHeaders(
        session,
        callSessionId
    )
}
