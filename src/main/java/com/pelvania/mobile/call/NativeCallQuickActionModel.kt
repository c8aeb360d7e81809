/*
 * A call control button: its key, label, icon, on state and availability.
 */
package com.pelvania.mobile.call

import androidx.compose.ui.graphics.vector.ImageVector

data class NativeCallQuickActionModel(
    val key: NativeCallQuickActionKey,
    val label: String,
    val icon: ImageVector,
    val active: Boolean,
    val enabled: Boolean,
)
