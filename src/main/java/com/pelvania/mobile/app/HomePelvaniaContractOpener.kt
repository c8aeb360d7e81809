/*
 * Runs the lambda the State currently holds and drops its Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class HomePelvaniaContractOpener(
    private val latestOpenHomePelvaniaContract: State<() -> Boolean>
) : Function0<Unit> {
    override fun invoke() {
        latestOpenHomePelvaniaContract.value()
    }
}
