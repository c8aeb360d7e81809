/*
 * Holds a draft's text and attached media, both empty by default.
 */
package com.pelvania.mobile.records

data class WorldComposerDraft(
    val text: String = "",
    val media: List<WorldDraftMedia> = emptyList(),
) {
    /**
     * Text made only of whitespace counts as empty, so it can publish only when at least one media
     * item is attached.
     */
    fun canPublish(): Boolean = text.isNotBlank() || media.isNotEmpty()
}
