/*
 * Copies a message's text to the clipboard from its menu and confirms with a short toast. The menu
 * closes whether or not there was text to copy.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyMessageAction(
    private val item: ChatMessageItem,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val expandedMessageMenuKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Null or blank text copies nothing and shows no toast. The elvis branch still clears the
        // open menu key.
        copyableMessageText(item)
            ?.takeIf { it.isNotBlank() }
            ?.let { textToCopy ->
                expandedMessageMenuKey.value = null
                clipboardManager.setText(AnnotatedString(textToCopy))
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
            ?: run { expandedMessageMenuKey.value = null }
    }
}
