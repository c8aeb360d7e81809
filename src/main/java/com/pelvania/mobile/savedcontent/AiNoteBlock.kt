/*
 * Holds one note block: an id, a type string, an optional title and body text.
 */
package com.pelvania.mobile.savedcontent

internal data class AiNoteBlock(
    val id: String,
    val type: String,
    val title: String? = null,
    val body: String,
)
