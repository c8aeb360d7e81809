/*
 * Lists the four positions a chat message can hold in a cluster.
 */
package com.pelvania.mobile.chat

enum class ChatMessageClusterPosition {
    SINGLE,
    FIRST,
    MIDDLE,
    LAST,
}
