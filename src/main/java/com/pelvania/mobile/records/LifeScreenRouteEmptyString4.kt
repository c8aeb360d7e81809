/*
 * String callback that ignores its argument and returns Unit.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyString4 : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
