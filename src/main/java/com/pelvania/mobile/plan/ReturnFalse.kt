/*
 * Callback that ignores its Boolean argument and always returns false.
 */
package com.pelvania.mobile.plan

private object ReturnFalse : Function1<Boolean, Boolean> {
    override fun invoke(p1: Boolean): Boolean = false
}
