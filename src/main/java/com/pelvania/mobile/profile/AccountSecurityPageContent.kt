/*
 * Lays out three tappable chevron rows for phone, password and display name, separated by
 * dividers. Each row forwards taps to its own caller-supplied callback.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class AccountSecurityPageContent(
    private val state: ProfileSettingsState,
    private val onOpenChangePhone: () -> Unit,
    private val onOpenChangePassword: () -> Unit,
    private val onOpenChangeDisplayName: () -> Unit
) {
    @Composable
    fun ColumnScope.invoke() {
        // The phone value passes through maskProfilePhoneNumber, which also receives null when no
        // profile is loaded.
        SettingsChevronRow(
            title = "更改手机号",
            value = maskProfilePhoneNumber(state.profile?.phoneNumber),
            onClick = onOpenChangePhone
        )
        SectionDivider()
        // The password row shows fixed text, independent of state.
        SettingsChevronRow(
            title = "更改密码",
            value = "已设置",
            onClick = onOpenChangePassword
        )
        SectionDivider()
        SettingsChevronRow(
            title = "更改昵称",
            value = state.profile?.displayName?.takeIf(String::isNotBlank) ?: "未设置",
            onClick = onOpenChangeDisplayName
        )
    }
}
