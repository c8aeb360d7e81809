/*
 * Describes one versioned quiz question with a main prompt, optional target and guesser prompts,
 * options and a sensitivity label.
 */
package com.pelvania.mobile.chat

data class TacitQuizQuestion(
    val id: String,
    val version: Int,
    val type: TacitQuizQuestionType,
    val prompt: String,
    val targetPrompt: String? = null,
    val guesserPrompt: String? = null,
    val options: List<TacitQuizOption> = emptyList(),
    val sensitivity: String,
)
