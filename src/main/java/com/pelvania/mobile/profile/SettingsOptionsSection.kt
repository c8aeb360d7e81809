/*
 * Places five navigation rows in the enclosing column, each in its own SettingsOptionSurface, and
 * each tap calls exactly one of the five callbacks.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.SettingsOptionsSection(
    onOpenMembership: () -> Unit,
    onOpenRelationship: () -> Unit,
    onOpenDeviceAndSecurity: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    SettingsOptionSurface {
        // Rows run top to bottom in parameter order, so a new entry needs both a new parameter and
        // a new surface block.
        SettingsChevronRow(title = "\u4f1a\u5458\u4e2d\u5fc3", onClick = onOpenMembership)
    }
    SettingsOptionSurface {
        SettingsChevronRow(title = "\u7ed1\u5b9a\u5173\u7cfb", onClick = onOpenRelationship)
    }
    SettingsOptionSurface {
        SettingsChevronRow(title = "\u8bbe\u5907\u4e0e\u5b89\u5168", onClick = onOpenDeviceAndSecurity)
    }
    SettingsOptionSurface {
        SettingsChevronRow(title = "\u901a\u77e5", onClick = onOpenNotifications)
    }
    SettingsOptionSurface {
        SettingsChevronRow(title = "\u5e2e\u52a9\u4e0e\u5173\u4e8e", onClick = onOpenHelp)
    }
}
