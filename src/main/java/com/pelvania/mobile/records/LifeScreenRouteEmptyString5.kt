/*
 * Accepts a String and does nothing with it on every call.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyString5 : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
