/*
 * Accepts any argument, including null, and does nothing with it.
 */
package com.pelvania.mobile.ui

internal object LaunchBusyActionNoOp : (Any?) -> Unit {
    override fun invoke(p1: Any?) {}
}
