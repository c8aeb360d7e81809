/*
 * Builds an action that calls the state's current callback at invocation time and drops its
 * Boolean result.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

@Suppress("FunctionName")
private fun OpenHomePelvaniaContractAction(
    latestOpenHomePelvaniaContract: State<() -> Boolean>,
): () -> Unit = {
    latestOpenHomePelvaniaContract.value()
}
