/*
 * Discards any Boolean passed in; calling it has no effect.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyBoolean14 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
