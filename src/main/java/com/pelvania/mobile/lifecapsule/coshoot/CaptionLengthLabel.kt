/*
 * Shows the caption length against the 40-character cap, e.g. "12/40". Length counts UTF-16 chars,
 * the same unit take(40) uses in CaptionEditorTextChange, so text that went through that handler
 * shows at most 40/40.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun CaptionLengthLabel(value: String) {
    Text(
        text = "${value.length}/40",
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
