/*
 * Switches the auth screen back to password mode.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

/** 领域行为：返回密码登录 */
internal class ResetBackToPasswordAction(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val helperText: MutableState<String>,
    private val errorText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Both texts are emptied before the mode change, so password mode does not open with stale
        // reset messages.
        helperText.value = ""
        errorText.value = ""
        onModeChange(NativeAuthMode.PASSWORD)
    }
}
