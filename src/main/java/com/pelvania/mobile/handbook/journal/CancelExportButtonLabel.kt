/*
 * Composable button label that reads exportState inside invoke, so its text changes on
 * recomposition when the state changes.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelExportButtonLabel(
    private val exportState: MutableState<JournalExportState>,
) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Only CANCELLING picks the first text; every other export state shows the second.
        Text(if (exportState.value == JournalExportState.CANCELLING) "正在取消" else "取消导出")
    }
}
