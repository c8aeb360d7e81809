/*
 * Holds one draft card action: its label, an emphasis flag and a mode string.
 */
package com.pelvania.mobile.chat

internal data class CoReadingDraftActionModel(
    val label: String,
    val prominent: Boolean = false,
    val mode: String
)
