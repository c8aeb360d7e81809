/*
 * Draws the send button's contents inside a row: a small spinner while sending is true, otherwise
 * a send icon, followed in both cases by the same label text.
 */
package com.pelvania.mobile.coupon

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun RowScope.SendButtonLabel(
    sending: MutableState<Boolean>,
) {
    // Reading sending.value here makes the label recompose whenever SendDraftClick or
    // sendComfortVoucherDraft flips the flag.
    if (sending.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Send,
            contentDescription = null,
        )
    }
    // The leading space separates the text from the spinner or icon.
    Text(text = " 发送")
}
