/*
 * A recorder that never records: start and cancel do nothing, and stop yields no draft.
 */
package com.pelvania.mobile.records

object NoopLifeScreenVoiceRecorder : LifeScreenVoiceRecorder {
    override val isRecording: Boolean = false

    override suspend fun start(sessionKey: String) = Unit
    override suspend fun stop(): LifeScreenVoiceDraft? = null
    override suspend fun cancel() = Unit
}
