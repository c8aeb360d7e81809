/*
 * Holds a lambda that ignores the given rendered pair chat state.
 */
package com.pelvania.mobile.chat

private val ChatScreenNoopPairState = { pairChatState: RenderedPairChatState -> Unit }
