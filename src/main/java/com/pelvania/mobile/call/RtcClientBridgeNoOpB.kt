/*
 * A second function object that does nothing when invoked.
 */
package com.pelvania.mobile.call

private object RtcClientBridgeNoOpB : () -> Unit {
    override fun invoke() = Unit
}
