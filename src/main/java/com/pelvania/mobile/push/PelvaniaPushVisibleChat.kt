package com.pelvania.mobile.push

/**
 * The defaults mean no chat is visible.
 */
internal data class PelvaniaPushVisibleChat(
    val threadId: String? = null,
    val visible: Boolean = false,
)
