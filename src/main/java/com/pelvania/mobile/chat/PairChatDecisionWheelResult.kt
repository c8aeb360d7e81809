/*
 * Records which account was selected, when, and by what random method, all as plain strings.
 */
package com.pelvania.mobile.chat

data class PairChatDecisionWheelResult(
    val selectedAccountId: String,
    val generatedAt: String,
    val randomMethod: String,
)
