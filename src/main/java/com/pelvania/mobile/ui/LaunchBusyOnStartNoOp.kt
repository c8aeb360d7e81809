/*
 * A callback that takes no arguments and does nothing when invoked.
 */
package com.pelvania.mobile.ui

internal object LaunchBusyOnStartNoOp : () -> Unit {
    override fun invoke() {}
}
