/*
 * Zero-argument Boolean supplier whose invoke returns false on every call, with no state.
 */
package com.pelvania.mobile.call

private object AlwaysFalseProvider : () -> Boolean {
    override fun invoke(): Boolean = false
}
