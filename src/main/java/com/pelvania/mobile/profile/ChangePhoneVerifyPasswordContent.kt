/*
 * Shows the current phone, already masked by the caller, as one read-only settings row.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.ChangePhoneVerifyPasswordContent(
    currentMaskedPhone: String,
) {
    SettingsStaticRow("当前手机号", currentMaskedPhone)
}
