/*
 * Lists what the composer's trailing button can do: send, close voice, or nothing.
 */
package com.pelvania.mobile.chat

internal enum class AiComposerTrailingAction {
    SEND,
    CLOSE_VOICE,
    NONE,
}
