/*
 * Two-String callback that ignores both arguments and does nothing.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyStringPair6 : (String, String) -> Unit {
    override fun invoke(
        first: String,
        second: String,
    ) = Unit
}
