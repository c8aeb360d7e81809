/*
 * Does nothing when called. StartVoiceCallRelay passes it as its second callback argument.
 */
package com.pelvania.mobile.app

internal object NullVoiceCallStart : () -> Unit {
    override fun invoke() {}
}
