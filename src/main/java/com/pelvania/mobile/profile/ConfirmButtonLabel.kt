/*
 * Confirm-button label that reads profileState on each recomposition: the submitting text while
 * busy is true, otherwise the confirm-deletion text.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.ConfirmButtonLabel(profileState: MutableState<ProfileSettingsState>) {
    Text(text = if (profileState.value.busy) "提交中..." else "确认注销")
}
