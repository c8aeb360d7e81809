/*
 * Bundles two independent boolean flags into one immutable result compared by value.
 */
package com.pelvania.mobile.home

internal data class HomeHeroPendingPreloadResolution(
    val promoteToActive: Boolean,
    val clearPending: Boolean,
)
