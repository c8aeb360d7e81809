/*
 * A zero-argument function that returns null, typed as Int?, on every call.
 */
package com.pelvania.mobile.chat

private class CoReadingNullSupplierAgain : () -> Int? {
    override fun invoke() = null
}
