/*
 * Renders the task confirm button's label on one non-wrapping line: the confirm-abandon text when
 * abandon is true, otherwise the send-request text.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TaskActionButtonText(
    private val abandon: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(if (abandon) "确认放弃" else "发送申请", softWrap = false, maxLines = 1)
    }
}
