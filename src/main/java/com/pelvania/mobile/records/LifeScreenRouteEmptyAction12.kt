/*
 * Action taking no arguments that does nothing when invoked.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyAction12 : () -> Unit {
    override fun invoke() = Unit
}
