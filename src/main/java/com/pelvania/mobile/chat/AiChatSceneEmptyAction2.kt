/*
 * Another no-argument callback that ignores its invocation and returns Unit.
 */
package com.pelvania.mobile.chat

private class AiChatSceneEmptyAction2 : () -> Unit {
    override fun invoke() = Unit
}
