/*
 * Supplies the shell surface on demand by reading the mutable state on each call, so callers get
 * its latest value.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class WarmSceneReadySurfaceProvider
  constructor(
    private val surfaceState: MutableState<MobileAppShellSurface>,
  ) : () -> MobileAppShellSurface {
    override fun invoke(): MobileAppShellSurface = surfaceState.value
  }
