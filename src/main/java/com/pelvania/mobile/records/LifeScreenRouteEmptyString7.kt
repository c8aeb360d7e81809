/*
 * No-op String consumer; the value passed in is dropped.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyString7 : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
