/*
 * Picks the auto-read menu label: the first text while replies are enabled or reading is busy,
 * otherwise the second.
 */
package com.pelvania.mobile.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AiHeaderAutoReadLabel(
    private val autoReadRepliesEnabled: Boolean,
    private val autoReadBusy: Boolean,
) {
    @Composable
    operator fun invoke() {
        val autoReadLabel = if (autoReadRepliesEnabled || autoReadBusy) "关闭自动朗读" else "开启自动朗读"
        Text(autoReadLabel)
    }
}
