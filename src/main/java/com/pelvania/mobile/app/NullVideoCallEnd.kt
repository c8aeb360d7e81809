/*
 * Does nothing when called. StartVideoCallRelay passes it as its third callback argument.
 */
package com.pelvania.mobile.app

internal object NullVideoCallEnd : () -> Unit {
    override fun invoke() {}
}
