/*
 * Lists the draft lifecycle stages with their wire strings; fromWireValue trims the input and
 * returns null for any unknown value.
 */
package com.pelvania.mobile.chat

enum class CoReadingDraftStage(val wireValue: String) {
    CAPTURED("captured"),
    PREVIEW_READY("preview_ready"),
    UPLOADED("uploaded"),
    TAKES_REGISTERED("takes_registered"),
    COMPLETED_PENDING_REPLACEMENT("completed_pending_replacement"),
    DISCARDED_PENDING_REPLACEMENT("discarded_pending_replacement");

    companion object {
        fun fromWireValue(value: String): CoReadingDraftStage? = entries.firstOrNull {
            // Matching is case-sensitive, so "Captured" gives null.
            it.wireValue == value.trim()
        }
    }
}
