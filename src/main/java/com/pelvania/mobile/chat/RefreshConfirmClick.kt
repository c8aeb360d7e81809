/*
 * Confirm handler that clears the refresh flag first, then runs the supplied refresh callback.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

class RefreshConfirmClick(
    private val onRefreshContent: () -> Unit,
    private val confirmRefresh: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRefresh.value = false
        onRefreshContent()
    }
}
