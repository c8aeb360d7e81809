/*
 * Pairs the saved UI state with a cached snapshot, and each defaults to null.
 */
package com.pelvania.mobile.records

data class WorldStoredState(
    val uiState: WorldPersistedState? = null,
    val cachedSnapshot: WorldCachedSnapshot? = null,
)
