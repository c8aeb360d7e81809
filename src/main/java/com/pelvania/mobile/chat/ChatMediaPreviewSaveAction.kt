/*
 * Turns a preview request into a callback that saves the media in a coroutine, toasts the outcome
 * and uses the shared saving flag to refuse overlapping saves.
 */
package com.pelvania.mobile.chat

import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

internal class ChatMediaPreviewSaveAction(
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val context: android.content.Context,
    private val request: ChatMediaPreviewRequest,
) : () -> Unit {
    override fun invoke() {
        if (saving.value) return
        // Setting the flag before launching rejects a second tap that arrives before the coroutine
        // starts.
        saving.value = true
        coroutineScope.launch {
            val ok = saveChatMediaToPhone(
                context,
                request.kind,
                request.localAttachmentPath,
                request.signedUrl,
                request.remoteHostHeader,
                request.mimeType,
            )
            Toast.makeText(
                context,
                if (ok) "已保存到手机" else "当前还没法保存这条媒体消息",
                Toast.LENGTH_SHORT,
            ).show()
            // Clearing the flag lets a later tap start a new save.
            saving.value = false
        }
    }
}
