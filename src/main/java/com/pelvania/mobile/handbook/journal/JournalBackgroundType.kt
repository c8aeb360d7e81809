/*
 * Serializable choice of page pattern; BLANK draws only the white base.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
enum class JournalBackgroundType {
    BLANK,
    DOT_GRID,
    LINED,
    GRID,
}
