/*
 * Gives the password save button its label, showing the saving text while the settings state
 * reports passwordSaving.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChangePasswordButtonText(
    private val state: ProfileSettingsState,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(if (state.passwordSaving) "保存中..." else "保存密码")
    }
}
