/*
 * Zero-argument callback that does nothing, kept as one shared object.
 */
package com.pelvania.mobile.plan

private object EmptyCallback : Function0<Unit> {
    override fun invoke() = Unit
}
