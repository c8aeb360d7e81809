/*
 * Suspend callback taking a pending id and server id that does nothing.
 */
package com.pelvania.mobile.chat

private object NoopPendingMediaSink : suspend (String, String) -> Unit {
    override suspend fun invoke(pendingId: String, serverId: String) = Unit
}
