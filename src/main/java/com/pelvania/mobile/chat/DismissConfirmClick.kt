/*
 * Click handler that clears the refresh confirmation flag without refreshing anything.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

class DismissConfirmClick(
    private val confirmRefresh: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRefresh.value = false
    }
}
