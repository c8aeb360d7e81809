package com.pelvania.mobile.push

/**
 * Lifecycle state of a stored push launch token between issue and removal.
 */
internal enum class PelvaniaPushLaunchTokenState {
    AVAILABLE,
    RESERVED,
}
