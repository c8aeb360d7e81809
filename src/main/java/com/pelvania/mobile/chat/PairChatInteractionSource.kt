/*
 * Lists where a pair-chat interaction starts, each with its lowercase wire string.
 */
package com.pelvania.mobile.chat

enum class PairChatInteractionSource(val wireValue: String) {
    AVATAR_SINGLE_TAP("avatar_single_tap"),
    MESSAGE_QUICK_SEND("message_quick_send"),
}
