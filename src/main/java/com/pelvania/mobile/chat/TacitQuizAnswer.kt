/*
 * Records one account's quiz answer: an optional chosen option id, optional free text, and the
 * answer time.
 */
package com.pelvania.mobile.chat

data class TacitQuizAnswer(
    val accountId: String,
    val answerRole: String,
    val answerKind: String,
    val selectedOptionId: String? = null,
    val textAnswer: String? = null,
    val answeredAt: String,
)
