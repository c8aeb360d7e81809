/*
 * Passes the already-masked current phone number to SettingsStaticRow under a current-phone label,
 * without changing it.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
@Composable
private fun ColumnScope.ChangePhoneVerifyCodeMaskedPhoneContent(
    currentMaskedPhone: String,
) {
    SettingsStaticRow("当前手机号", currentMaskedPhone)
}
