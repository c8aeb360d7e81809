/*
 * Renders one static settings row for the profile's display name.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class AccountDetailPageContent(
    private val state: ProfileSettingsState
) {
    @Composable
    fun ColumnScope.invoke() {
        // Null or blank names show the fallback label.
        SettingsStaticRow("昵称", state.profile?.displayName?.takeIf(String::isNotBlank) ?: "未设置")
    }
}
