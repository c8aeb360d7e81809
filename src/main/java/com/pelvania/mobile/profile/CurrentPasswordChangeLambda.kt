/*
 * A field-change callback that copies each typed current password into its shared state unchanged.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class CurrentPasswordChangeLambda(
    private val currentPasswordDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        currentPasswordDelegate.value = it
    }
}
