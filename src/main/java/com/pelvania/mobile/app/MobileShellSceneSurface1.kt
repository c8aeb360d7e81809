/*
 * A tab handler that accepts any tab and does nothing with it.
 */
package com.pelvania.mobile.app

private object MobileShellSceneSurface1 : (MobileAppTab) -> Unit {
    override fun invoke(tab: MobileAppTab) = Unit
}
