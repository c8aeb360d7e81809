/*
 * Empty () -> Unit action; calling it changes no state.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyAction11 : () -> Unit {
    override fun invoke() = Unit
}
