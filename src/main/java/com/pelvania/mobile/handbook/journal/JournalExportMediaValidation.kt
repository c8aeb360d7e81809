/*
 * Lists the image and video ids an export could not read.
 */
package com.pelvania.mobile.handbook.journal

data class JournalExportMediaValidation(
    val missingImageIds: List<String> = emptyList(),
    val missingVideoIds: List<String> = emptyList(),
) {
    /**
     * Default empty lists give a complete result.
     */
    val isComplete: Boolean
        get() = missingImageIds.isEmpty() && missingVideoIds.isEmpty()
}
