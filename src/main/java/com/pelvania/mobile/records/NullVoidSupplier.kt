/*
 * Function object typed () -> Nothing?, whose only possible value, null, it returns on every call.
 */
package com.pelvania.mobile.records

internal object NullVoidSupplier :
    () -> Nothing? {
    override fun invoke(): Nothing? = null
}
