package com.pelvania.mobile.savedcontent

/**
 * Does nothing; fills a slot where a callback is required.
 */
private object PrivateSavedContentMessageStateNoop : () -> Unit {
    override fun invoke() = Unit
}
