/*
 * Suspend function object for creating private saved content from text, a pinned flag, tags and a
 * source message id; typed Nothing, it never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object CreatePrivateSavedContentUnsupported :
    suspend (NativeAuthSessionSnapshot, String, Boolean, List<String>, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        text: String,
        pinned: Boolean,
        tags: List<String>,
        sourceMessageId: String,
    ): Nothing = unsupported("createPrivateSavedContent")
}
