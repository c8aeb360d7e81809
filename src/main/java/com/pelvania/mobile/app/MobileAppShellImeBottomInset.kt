/*
 * Exposes the IME's current bottom inset, in pixels, as a no-argument function that re-reads the
 * insets on every call.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.Density

internal class MobileAppShellImeBottomInset(
    private val imeInsets: WindowInsets,
    private val density: Density,
) : () -> Int {
    override fun invoke(): Int = imeInsets.getBottom(density)
}
