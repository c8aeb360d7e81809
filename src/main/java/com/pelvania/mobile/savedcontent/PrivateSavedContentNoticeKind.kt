/*
 * Notice kinds, each paired with its wire string.
 */
package com.pelvania.mobile.savedcontent

enum class PrivateSavedContentNoticeKind(val wireValue: String) {
    NOTE_READY("note_ready"),
    NOTE_NO_RESULT("note_no_result"),
    NOTE_GENERATION_FAILED("note_generation_failed"),
}
