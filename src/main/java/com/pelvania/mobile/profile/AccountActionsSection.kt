/*
 * Places two action rows in the enclosing column, each in its own SettingsOptionSurface; the first
 * calls onRequestAccountDeletion, the second onLogout.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.AccountActionsSection(onRequestAccountDeletion: () -> Unit, onLogout: () -> Unit) {
    SettingsOptionSurface {
        // Each row has a separate surface, so the two actions show as distinct blocks.
        SettingsActionRow("\u6ce8\u9500\u8d26\u53f7", true, true, onClick = onRequestAccountDeletion)
    }
    SettingsOptionSurface {
        SettingsActionRow("\u9000\u51fa\u767b\u5f55", true, true, onClick = onLogout)
    }
}
