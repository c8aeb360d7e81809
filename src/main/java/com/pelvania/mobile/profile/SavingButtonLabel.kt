/*
 * Renders the save button label from the settings state, showing 保存中... while state.saving is true
 * and 保存设置 otherwise, reading saving on each composition.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SavingButtonLabel(
    private val state: ProfileSettingsState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text(
            text = if (state.saving) "保存中..." else "保存设置",
        )
    }
}
