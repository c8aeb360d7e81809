/*
 * Holds which chat thread, if any, is visible; it defaults to no thread and not visible.
 */
package com.pelvania.mobile.push

data class PelvaniaPushVisibleChat(
    val threadId: String? = null,
    val visible: Boolean = false,
)
