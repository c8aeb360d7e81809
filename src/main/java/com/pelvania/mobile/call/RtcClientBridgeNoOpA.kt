/*
 * Function object whose invocation does nothing and returns Unit.
 */
package com.pelvania.mobile.call

private object RtcClientBridgeNoOpA : () -> Unit {
    override fun invoke() = Unit
}
