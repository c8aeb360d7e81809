/*
 * Declares a recorder that starts from a line index and can stop, cancel or build a combined clip.
 * Each of these has a variant scoped to an owner key. Stopping can take an optional archive plan,
 * and stopping or building may return no clip. releaseOwner does nothing unless an implementation
 * overrides it.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingRecordedClip

internal interface CoReadingAudioRecorder {
    suspend fun start(
        sessionKey: String,
        startLineIndex: Int,
    )

    suspend fun stop(
        archivePlan: CoReadingAudioArchivePlan? = null,
    ): NativeCoReadingRecordedClip?

    suspend fun cancel()

    suspend fun buildCombinedClip(): NativeCoReadingRecordedClip?

    suspend fun stopForOwner(
        ownerKey: String,
        archivePlan: CoReadingAudioArchivePlan? = null,
    ): NativeCoReadingRecordedClip?

    suspend fun cancelForOwner(ownerKey: String)

    suspend fun buildCombinedClipForOwner(ownerKey: String): NativeCoReadingRecordedClip?

    fun releaseOwner(ownerKey: String) {}

    fun isRecording(): Boolean
}
