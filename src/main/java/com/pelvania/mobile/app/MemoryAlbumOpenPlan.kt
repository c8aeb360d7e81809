/*
 * Carries the target surface plus three flags that default to false; only the diary and vouchers
 * plans set any.
 */
package com.pelvania.mobile.app

data class MemoryAlbumOpenPlan(
    val shellSurface: MobileAppShellSurface,
    val preloadPairStateWhenBound: Boolean = false,
    val bypassRelationshipGuard: Boolean = false,
    val usePetDiaryOwner: Boolean = false,
)
