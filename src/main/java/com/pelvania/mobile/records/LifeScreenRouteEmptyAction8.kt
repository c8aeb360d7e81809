/*
 * No-op () -> Unit; each call simply returns Unit.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyAction8 : () -> Unit {
    override fun invoke() = Unit
}
