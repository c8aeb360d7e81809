/*
 * Renders a delete action's menu label as a single line without wrapping, for use in a RowScope
 * slot. The row scope itself is unused.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CoReadingModernMenuLabel(
    private val action: CoReadingRecordDeleteAction
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(listenBondTextAction: RowScope) {
        Text(action.menuLabel, softWrap = false, maxLines = 1)
    }
}
