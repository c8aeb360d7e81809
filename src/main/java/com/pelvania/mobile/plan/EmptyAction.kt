/*
 * No-op zero-argument callback, held as a single shared object instance.
 */
package com.pelvania.mobile.plan

private object EmptyAction : Function0<Unit> {
    override fun invoke() = Unit
}
