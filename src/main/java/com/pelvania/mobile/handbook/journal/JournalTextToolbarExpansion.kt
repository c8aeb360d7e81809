/*
 * Names which text toolbar panel is expanded: size, font or colour.
 */
package com.pelvania.mobile.handbook.journal

private enum class JournalTextToolbarExpansion {
    SIZE,
    FONT,
    COLOR,
}
