/*
 * Shows the current phone number, already masked by the caller, as a static settings row for the
 * original number.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class ChangePhoneOriginalPhoneRow(
    private val currentMaskedPhone: String,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        SettingsStaticRow("原号码", currentMaskedPhone)
    }
}
