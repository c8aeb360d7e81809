/*
 * A suspendable recorder contract: start a session, then either stop for an optional draft or
 * cancel.
 */
package com.pelvania.mobile.records

interface LifeScreenVoiceRecorder {
    val isRecording: Boolean

    suspend fun start(sessionKey: String = "life-screen")

    suspend fun stop(): LifeScreenVoiceDraft?

    suspend fun cancel()
}
