/*
 * Boolean callback that discards its argument; invoking it has no effect.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteContentEmptyBoolean1 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
