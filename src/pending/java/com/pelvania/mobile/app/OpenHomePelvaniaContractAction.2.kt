package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenHomePelvaniaContractAction(
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // Invokes the latest callback held in State; its Boolean result is dropped.
        latestOpenHomePelvaniaContract.value()
    }
}
