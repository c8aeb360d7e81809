/*
 * Boolean callback that ignores the value it receives and does nothing.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyBoolean1 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
