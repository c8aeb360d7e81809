/*
 * Passes an already normalized draft straight to optimizeOutgoingMediaDraft.
 */
package com.pelvania.mobile.chat

internal fun ChatRepository.sendUploadDraft(
    normalizedDraft: ChatOutgoingMediaDraft,
): ChatOutgoingMediaDraft = optimizeOutgoingMediaDraft(normalizedDraft)
