/*
 * A private singleton `(Long) -> Unit` callback that discards every value it receives.
 */
package com.pelvania.mobile.records

private object IgnoreLongValue : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
