package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class OpenHomePelvaniaContractAlternateAction(
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>
) : () -> Unit {
    override fun invoke() {
        // Same as OpenHomePelvaniaContractAction: the latest handler runs and its result is
        // dropped.
        latestOpenHomePelvaniaContract.value.invoke()
    }
}
