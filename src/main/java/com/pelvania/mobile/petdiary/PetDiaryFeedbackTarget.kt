/*
 * Lists the feedback targets, each pairing a wire string with a display label.
 */
package com.pelvania.mobile.petdiary

enum class PetDiaryFeedbackTarget(
    val wireValue: String,
    val displayName: String,
) {
    PRIVATE_ADDENDUM("private_addendum", "悄悄话"),
    VOICE_STYLE("voice_style", "语气"),
    ADDRESSING("addressing", "称呼"),
    OTHER("other", "其他"),
}
