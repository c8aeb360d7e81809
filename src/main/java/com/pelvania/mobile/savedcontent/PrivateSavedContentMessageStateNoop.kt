/*
 * Zero-argument callback whose invocation has no effect and returns Unit.
 */
package com.pelvania.mobile.savedcontent

internal object PrivateSavedContentMessageStateNoop : () -> Unit {
    override fun invoke() = Unit
}
