/*
 * Returns the same hard-coded string on every call, as a String function.
 */
package com.pelvania.mobile.profile

internal object FromContextClientVersion : () -> String {
    override fun invoke() = "0.1.0"
}
