package com.pelvania.mobile.handbook

/** Top-level journal chapters in manuscript order. */
enum class JournalBookSection {
    MANUAL,
    PREFERENCES,
    WISHES,
    COMPLETED_WISHES,
    /**
     * HANDNOTE pages come from addHandnotePages, not from structured keys.
     */
    HANDNOTE,
}
