/*
 * Lays out two chevron rows, each with a title and a subtitle, separated by SectionDivider. Unlike
 * DeviceAndSecuritySectionContent, the rows are not wrapped in their own surfaces. Each click only
 * calls the caller's callback.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.DeviceManagementSectionContent(
    onOpenLoginDevices: () -> Unit,
    onOpenBindingManagement: () -> Unit,
) {
    SettingsChevronRow(
        title = "\u767b\u5f55\u8bbe\u5907",
        subtitle = "\u67e5\u770b\u5f53\u524d\u8d26\u53f7\u7684\u767b\u5f55\u8bbe\u5907",
        onClick = onOpenLoginDevices,
    )
    SectionDivider()
    SettingsChevronRow(
        title = "\u7ed1\u5b9a\u8bbe\u5907\u7ba1\u7406",
        subtitle = "\u7ed1\u5b9a\u548c\u7ba1\u7406\u786c\u4ef6\u8bbe\u5907",
        onClick = onOpenBindingManagement,
    )
}
