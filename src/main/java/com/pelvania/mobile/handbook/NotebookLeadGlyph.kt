/*
 * Chooses the mark drawn before a line: none, a completed star, a handbook marker, or a wish
 * state.
 */
package com.pelvania.mobile.handbook

internal sealed interface NotebookLeadGlyph {
    data object NONE : NotebookLeadGlyph
    data object COMPLETED_STAR : NotebookLeadGlyph
    data class Marker(val marker: RelationshipHandbookMarker) : NotebookLeadGlyph
    data class Wish(val state: RelationshipHandbookWishState) : NotebookLeadGlyph
}
