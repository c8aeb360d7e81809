/*
 * Lays out three settings rows in a fixed order, each wrapped in its own SettingsOptionSurface. A
 * click on a row only calls the matching callback from the caller. No state is held here, so
 * navigation and any side effects depend entirely on what the caller passes in.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.DeviceAndSecuritySectionContent(
    onOpenPersonalInfo: () -> Unit,
    onOpenAccountSecurity: () -> Unit,
    onOpenDeviceManagement: () -> Unit,
) {
    SettingsOptionSurface {
        SettingsChevronRow(
            title = "\u4e2a\u4eba\u4fe1\u606f",
            onClick = onOpenPersonalInfo,
        )
    }
    SettingsOptionSurface {
        SettingsChevronRow(
            title = "\u8d26\u53f7\u4e0e\u5b89\u5168",
            onClick = onOpenAccountSecurity,
        )
    }
    SettingsOptionSurface {
        SettingsChevronRow(
            title = "\u8bbe\u5907\u7ba1\u7406",
            onClick = onOpenDeviceManagement,
        )
    }
}
