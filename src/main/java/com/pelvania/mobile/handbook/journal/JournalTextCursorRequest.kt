/*
 * Asks to place the text cursor at a position local to one journal element.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset

internal data class JournalTextCursorRequest(
    val elementId: String,
    val localPosition: Offset,
    val token: Long,
)
