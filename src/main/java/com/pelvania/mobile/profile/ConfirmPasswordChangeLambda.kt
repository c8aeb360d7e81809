/*
 * A field-change callback that copies each typed confirmation password into its shared state
 * unchanged.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChangeLambda(
    private val confirmPasswordDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        confirmPasswordDelegate.value = it
    }
}
