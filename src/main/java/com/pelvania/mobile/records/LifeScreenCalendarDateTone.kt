/*
 * Enumerates the three tones a calendar date takes: content, empty or selected.
 */
package com.pelvania.mobile.records

enum class LifeScreenCalendarDateTone {
    CONTENT,
    EMPTY,
    SELECTED,
}
