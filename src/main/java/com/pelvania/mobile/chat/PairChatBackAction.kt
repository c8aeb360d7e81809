/*
 * Enumerates what a back press may do; NONE means none of the other actions applies.
 */
package com.pelvania.mobile.chat

internal enum class PairChatBackAction {
    EXIT_SELECTION,
    SHOW_TOOL_ROOT,
    CLOSE_TOOL_PANEL,
    EXIT_VOICE_MODE,
    NONE,
}
