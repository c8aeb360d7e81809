package com.pelvania.mobile.lifecapsule.coshoot

/**
 * The space gate of the running app, as co-shoot reads it: the current co-shoot scope, or null
 * while none is known.
 */
internal object SpaceGateRuntime {
    @Volatile
    var current: SpaceGate? = null
}

internal class SpaceGate(val coShootScopeOrNull: CoShootScope?)
