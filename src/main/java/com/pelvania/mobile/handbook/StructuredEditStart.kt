/*
 * Pairs starting text with a cursor offset that may be null.
 */
package com.pelvania.mobile.handbook

data class StructuredEditStart(
    val text: String,
    val cursorOffset: Int?,
)
