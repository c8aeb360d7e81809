/*
 * Back callback that runs requestBack on every event, ignoring the flag, and always returns true.
 */
package com.pelvania.mobile.chat

internal class SoloCoReadingRecorderBackCallback(private val requestBack: () -> Unit) : Function1<Boolean, Boolean> {
    override fun invoke(it: Boolean): Boolean {
        requestBack()
        return true
    }
}
