/*
 * Callable that does nothing when invoked and returns Unit.
 */
package com.pelvania.mobile.app

internal object HydrationGateNoOp : () -> Unit {
    override fun invoke() = Unit
}
