/*
 * Opens the countdown list through the current lambda and ignores the Boolean it returns.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenCountdownListAction(
    private val latestOpenCountdownList: State<() -> Boolean>,
) : () -> Unit {
    override fun invoke() {
        latestOpenCountdownList.value.invoke()
    }
}
