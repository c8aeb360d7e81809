/*
 * Groups the paper, ruled-line and margin colors for a notebook-styled journal page.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.graphics.Color

internal data class JournalNotebookStyle(
    val paper: Color,
    val line: Color,
    val margin: Color,
)
