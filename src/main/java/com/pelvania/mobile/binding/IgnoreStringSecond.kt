/*
 * No-op function that accepts a string, discards it and returns Unit.
 */
package com.pelvania.mobile.binding

object IgnoreStringSecond : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
