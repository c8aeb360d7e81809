/*
 * No-op function with no arguments that does nothing and returns Unit.
 */
package com.pelvania.mobile.binding

object IgnoreUnit : () -> Unit {
    override fun invoke() = Unit
}
