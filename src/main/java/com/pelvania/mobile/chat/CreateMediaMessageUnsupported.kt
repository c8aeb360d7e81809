/*
 * Suspend function object for creating a media message from room, upload, kind, file name,
 * optional duration and caption, and client message id; typed Nothing, it never completes
 * normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreateMediaMessageUnsupported :
    suspend (NativeAuthSessionSnapshot, String, String, String, String, Int?, String?, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        roomId: String,
        uploadId: String,
        kind: String,
        fileName: String,
        durationSeconds: Int?,
        caption: String?,
        clientMessageId: String,
    ): Nothing = unsupported("createMediaMessage")
}
