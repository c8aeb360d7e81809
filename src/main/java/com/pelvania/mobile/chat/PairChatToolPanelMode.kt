/*
 * Lists the five modes a chat tool panel can be in.
 */
package com.pelvania.mobile.chat

enum class PairChatToolPanelMode {
    ROOT,
    CAMERA,
    CALL,
    DRAFT_JAR,
    PELVANIA
}
