package com.pelvania.mobile.chat

internal fun canSendPartnerInteraction(
    threadId: String,
    busy: Boolean,
    isChatLocked: Boolean,
): Boolean =
    !threadId.isNullOrBlank() &&
        !isChatLocked
/**
 * Runs only while the surface is active and a thread is set.
 */
internal fun shouldRunChatRealtimeLoop(
    surfaceActive: Boolean,
    threadId: String,
): Boolean {
    return surfaceActive && !threadId.isNullOrBlank()
}
