/*
 * Boolean callback that ignores its argument, used as a shared placeholder.
 */
package com.pelvania.mobile.handbook

internal object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(allowed: Boolean) = Unit
}
