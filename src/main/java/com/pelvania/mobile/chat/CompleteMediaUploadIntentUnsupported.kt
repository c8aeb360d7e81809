/*
 * Suspend function object for completing a media upload intent by upload id, delegating wholly to
 * unsupported with its operation name.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CompleteMediaUploadIntentUnsupported : suspend (NativeAuthSessionSnapshot, String) -> Unit {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        uploadId: String,
    ): Unit = unsupported("completeMediaUploadIntent")
}
