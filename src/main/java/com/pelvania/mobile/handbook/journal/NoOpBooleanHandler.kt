/*
 * Accepts a Boolean and does nothing with it, returning Unit.
 */
package com.pelvania.mobile.handbook.journal

private object NoOpBooleanHandler : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
