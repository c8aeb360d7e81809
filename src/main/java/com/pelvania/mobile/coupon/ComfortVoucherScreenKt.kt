/*
 * Renders a stateless dialog for sending a comfort voucher. The caller owns both text values and
 * the sending flag and receives every edit through the change callbacks. Only the caller's
 * confirmEnabled decides whether confirming is allowed. The dialog shows trimmed-length counters
 * against limits of 20 and 200 but does not compare lengths against them itself.
 */
package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.listenBondTextFieldColors
import com.pelvania.mobile.app.ListenBondPrimaryButton
import com.pelvania.mobile.app.ListenBondSecondaryButton
import com.pelvania.mobile.app.rememberListenBondColors

// Dialog that asks for a voucher title and reason; dismissing is blocked while sending.
@Composable
internal fun SendComfortVoucherDialog(
    titleValue: String,
    reasonValue: String,
    sending: Boolean,
    onTitleChange: (String) -> Unit,
    onReasonChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmEnabled: Boolean,
) {
    // The palette is read once per composition and shared by every label, counter and the dialog
    // surface below.
    val colors = rememberListenBondColors()
    // Lengths are counted after trimming, so leading and trailing whitespace is ignored; for
    // example, "  hi  " counts as 2, not 6.
    val trimmedTitleLength = titleValue.trim().length
    val trimmedReasonLength = reasonValue.trim().length

    // Both the outside-tap/back dismissal and the cancel button are disabled while sending, but
    // the confirm button's state depends only on confirmEnabled, not on sending.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            ListenBondPrimaryButton(
                onClick = onConfirm,
                enabled = confirmEnabled,
            ) {
                // The label switches to a sending message while a send is in flight, so the button
                // reflects progress without a separate indicator.
                Text(if (sending) "发送中…" else "写入金库")
            }
        },
        dismissButton = {
            ListenBondSecondaryButton(onClick = onDismiss, enabled = !sending) { Text("取消") }
        },
        title = {
            Text(
                text = "记录一件暖心事",
                color = colors.textPrimary,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            ) {
                Text(
                    text = "标题",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The field is single-line and uses ImeAction.Next, so the keyboard action moves
                // focus on toward the reason field instead of inserting a newline.
                OutlinedTextField(
                    value = titleValue,
                    onValueChange = onTitleChange,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().listenBondImeAwareInput(),
                    placeholder = { Text("一句简短标题") },
                    colors = listenBondTextFieldColors(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                )
                // This row places the required hint at the left and the title counter at the right
                // of the same line.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "必填",
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The counter shows the trimmed length against 20 and can exceed it; with 25
                    // non-space characters it reads 25/20.
                    Text(
                        text = "${trimmedTitleLength}/20",
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(
                    text = "详细缘由",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The reason field starts at three lines tall and grows to five before its content
                // scrolls. ImeAction.Default keeps the enter key free to insert line breaks.
                OutlinedTextField(
                    value = reasonValue,
                    onValueChange = onReasonChange,
                    minLines = 3,
                    maxLines = 5,
                    modifier = Modifier.fillMaxWidth().listenBondImeAwareInput(),
                    placeholder = { Text("写下当时的感受与缘由…") },
                    colors = listenBondTextFieldColors(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "必填",
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // This counter works like the title counter but uses the 200 limit; 150
                    // trimmed characters display as 150/200.
                    Text(
                        text = "${trimmedReasonLength}/200",
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
        containerColor = colors.surfaceCard,
    )
}
