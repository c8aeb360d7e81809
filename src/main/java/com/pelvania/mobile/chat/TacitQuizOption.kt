package com.pelvania.mobile.chat

/** One choice of a tacit quiz question. */
data class TacitQuizOption(
    val id: String,
    val text: String,
)
