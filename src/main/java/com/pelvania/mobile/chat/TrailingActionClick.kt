/*
 * Routes a click on the composer's trailing button, based on the model's action.
 */
package com.pelvania.mobile.chat

internal class TrailingActionClick(
    private val trailingAction: AiComposerTrailingActionModel,
    private val onSendText: () -> Unit,
    private val onCloseRealtimeVoice: () -> Unit,

) : () -> Unit {
    override fun invoke() {
        // SEND calls the send-text callback and CLOSE_VOICE closes realtime voice. Any other
        // action value is ignored, so the click does nothing.
        when (trailingAction.action) {
            AiComposerTrailingAction.SEND -> onSendText()
            AiComposerTrailingAction.CLOSE_VOICE -> onCloseRealtimeVoice()
            else -> Unit
        }
    }

}
