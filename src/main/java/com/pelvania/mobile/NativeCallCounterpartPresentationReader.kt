/*
 * Wraps the activity as a no-argument function that asks it for the current call counterpart
 * presentation on every invocation.
 */
package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallCounterpartPresentation

internal class NativeCallCounterpartPresentationReader(
    private val activity: MainActivity
) : () -> NativeCallCounterpartPresentation {
    override fun invoke(): NativeCallCounterpartPresentation {
        return activity.readNativeCallCounterpartPresentation()
    }
}
