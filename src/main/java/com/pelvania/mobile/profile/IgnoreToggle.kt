/*
 * A toggle callback that takes the Boolean it is given and does nothing.
 */
package com.pelvania.mobile.profile

private object IgnoreToggle : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
