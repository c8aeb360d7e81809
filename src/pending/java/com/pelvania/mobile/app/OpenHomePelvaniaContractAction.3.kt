package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenHomePelvaniaContractAction(
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // The handler is read on each call and its Boolean result is ignored.
        latestOpenHomePelvaniaContract.value.invoke()
    }
}
