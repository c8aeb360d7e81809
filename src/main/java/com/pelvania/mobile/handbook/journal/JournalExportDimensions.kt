/*
 * Carries an export's width and height, with no range checks.
 */
package com.pelvania.mobile.handbook.journal

data class JournalExportDimensions(
    val width: Int,
    val height: Int,
)
