/*
 * A zero-argument function that returns null, typed as Long?, on every call.
 */
package com.pelvania.mobile.chat

private class CoReadingNullSupplier : () -> Long? {
    override fun invoke() = null
}
