/*
 * No-argument action whose invocation does nothing and returns Unit.
 */
package com.pelvania.mobile.records

private object LifeScreenRouteEmptyAction10 : () -> Unit {
    override fun invoke() = Unit
}
