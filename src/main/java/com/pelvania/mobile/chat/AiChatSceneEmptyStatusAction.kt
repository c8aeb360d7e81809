/*
 * Accepts a text and two flags, ignores all three and does nothing.
 */
package com.pelvania.mobile.chat

private class AiChatSceneEmptyStatusAction : (String, Boolean, Boolean) -> Unit {
    override fun invoke(text: String, flag1: Boolean, flag2: Boolean) = Unit
}
