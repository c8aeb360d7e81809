/*
 * Serializable journal text colours, theme roles then fixed hues; stored by constant name, so
 * renaming an entry breaks saved data.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
enum class JournalTextColorRole {
    ON_SURFACE,
    PRIMARY,
    SECONDARY,
    TERTIARY,
    ERROR,
    BLACK,
    RED,
    ORANGE,
    YELLOW,
    GREEN,
    BLUE,
    PURPLE,
    PINK,
}
