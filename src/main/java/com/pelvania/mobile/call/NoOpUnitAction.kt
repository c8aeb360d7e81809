/*
 * Non-suspend zero-argument action held in a single shared object, whose invoke does nothing.
 */
package com.pelvania.mobile.call

private object NoOpUnitAction : () -> Unit {
    override fun invoke() = Unit
}
