/*
 * Singleton handler that fits the four-argument signature of method, path, call session id and
 * extra headers, and does nothing with them.
 */
package com.pelvania.mobile

internal object RelationshipCallAuthorityIgnorer : (
    String,
    String,
    String,
    Map<String, String>
) -> Unit {
    override fun invoke(
        method: String,
        path: String,
        callSessionId: String,
        extraHeaders: Map<String, String>
    ) {
        // No-op handler: the arguments are ignored.
    }
}
