/*
 * Function object that always returns an empty string when invoked.
 */
package com.pelvania.mobile.call

private object RtcClientBridgeEmptyString : () -> String {
    override fun invoke(): String = ""
}
