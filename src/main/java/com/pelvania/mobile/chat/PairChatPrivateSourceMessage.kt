/*
 * Holds a message id with its thread id, visible only inside this module.
 */
package com.pelvania.mobile.chat

internal data class PairChatPrivateSourceMessage(
    val id: String,
    val threadId: String,
)
