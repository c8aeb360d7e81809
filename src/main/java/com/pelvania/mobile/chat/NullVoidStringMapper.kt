/*
 * Maps any string to null, discarding the input entirely.
 */
package com.pelvania.mobile.chat

internal object NullVoidStringMapper : (String) -> Void? {
    override fun invoke(value: String): Void? = null
}
