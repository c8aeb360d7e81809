/*
 * Supplies null on every call; its Nothing? result fits any nullable provider type.
 */
package com.pelvania.mobile.handbook

private object NullProvider : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
