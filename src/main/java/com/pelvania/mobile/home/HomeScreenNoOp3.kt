/*
 * Callback that does nothing and returns Unit when invoked.
 */
package com.pelvania.mobile.home

internal data object HomeScreenNoOp3 : () -> Unit {
    override fun invoke() = Unit
}
