/*
 * Does nothing when called. StartVoiceCallRelay passes it as its third callback argument.
 */
package com.pelvania.mobile.app

internal object NullVoiceCallEnd : () -> Unit {
    override fun invoke() {}
}
