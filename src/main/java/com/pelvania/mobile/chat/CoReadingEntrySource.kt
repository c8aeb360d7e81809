/*
 * Lists the places co-reading can be started from, each with its raw string value.
 */
package com.pelvania.mobile.chat

enum class CoReadingEntrySource(val rawValue: String) {
    DUAL_CHAT_FUNCTION("dual_chat_button"),
    SINGLE_MODE_FUNCTION("single_companion_chat_button"),
    CHAT_SUGGESTION("chat_suggestion")
}
