/*
 * A no-argument callback that does nothing and simply returns Unit.
 */
package com.pelvania.mobile.app

private object MobileShellSceneSurface5 : () -> Unit {
    override fun invoke() = Unit
}
