/*
 * Zero-argument function whose only possible result, typed Nothing?, is null.
 */
package com.pelvania.mobile.chat

private object NullResult : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
