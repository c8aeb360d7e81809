/*
 * Bundles the surface, base surface, history, tab and per-tab histories to navigate to, with no
 * transition or id.
 */
package com.pelvania.mobile.app

internal data class MobileShellOverrideSurfaceTarget(
    val targetSurface: MobileAppShellSurface,
    val targetBaseSurface: MobileAppShellSurface,
    val targetHistory: List<MobileAppShellSurface>,
    val targetTab: MobileAppTab,
    val targetTabHistories: Map<MobileAppTab, List<MobileAppShellSurface>>
)
