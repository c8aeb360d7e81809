/*
 * Boolean callback that ignores its argument and performs no action.
 */
package com.pelvania.mobile.savedcontent

internal object PrivateSavedContentRouteNoop : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = Unit
}
