/*
 * Passes the current, new and confirmation password drafts to onSave in that order. Each state is
 * read at click time, so the latest typed values are sent, and no checks are made here.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ChangePasswordSaveLambda(
    private val onSave: (currentPassword: String, password: String, confirmPassword: String) -> Unit,
    private val currentPasswordDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val confirmPasswordDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSave(
            currentPasswordDelegate.value,
            passwordDelegate.value,
            confirmPasswordDelegate.value,
        )
    }
}
