/*
 * Takes one String and two nullable Strings, ignores all three, and returns Unit.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyStringTriple13 : (String, String?, String?) -> Unit {
    override fun invoke(
        first: String,
        second: String?,
        third: String?,
    ) = Unit
}
