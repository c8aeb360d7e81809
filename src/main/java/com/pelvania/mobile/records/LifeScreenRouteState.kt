/*
 * Immutable snapshot of the route. Every field has a default, so `LifeScreenRouteState()` is
 * unbound, not busy, error-free and on the life screen.
 */
package com.pelvania.mobile.records

data class LifeScreenRouteState(
    val relationshipBound: Boolean = false,
    val activeSpaceId: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val surface: LifeScreenRouteSurface = LifeScreenRouteSurface.LIFE_SCREEN,
    val lifeSignals: LifeFeatureSignals = LifeFeatureSignals(),
    val lifeScreen: LifeScreenUiState = LifeScreenUiState()
)
