/*
 * Suspend function object for creating a media upload intent from room, file name, optional mime
 * type, byte size and optional checksum; typed Nothing, it never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreateMediaUploadIntentUnsupported :
    suspend (NativeAuthSessionSnapshot, String, String, String?, Long, String?) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        roomId: String,
        fileName: String,
        mimeType: String?,
        sizeBytes: Long,
        checksum: String?,
    ): Nothing = unsupported("createMediaUploadIntent")
}
