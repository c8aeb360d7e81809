/*
 * Does nothing when called. StartVideoCallRelay passes it as its second callback argument.
 */
package com.pelvania.mobile.app

internal object NullVideoCallStart : () -> Unit {
    override fun invoke() {}
}
