/*
 * Ignores both strings and returns null, the only value a Void? can hold.
 */
package com.pelvania.mobile.chat

internal object NullVoidPairFunction : (String, String) -> Void? {
    override fun invoke(first: String, second: String): Void? = null
}
