/*
 * Enumerates the three values a question's type field can take.
 */
package com.pelvania.mobile.chat

enum class TacitQuizQuestionType {
    SAME_CHOICE,
    GUESS_TARGET_CHOICE,
    GUESS_TARGET_FILL_BLANK,
}
