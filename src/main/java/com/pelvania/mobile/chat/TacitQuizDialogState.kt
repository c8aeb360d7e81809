/*
 * Tracks a quiz dialog keyed by session id, with the loaded card and view, three busy flags and an
 * error message.
 */
package com.pelvania.mobile.chat

data class TacitQuizDialogState(
    val quizSessionId: String,
    val card: ChatTimelineCard? = null,
    val actorView: TacitQuizActorView? = null,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val advancing: Boolean = false,
    val errorMessage: String? = null,
)
