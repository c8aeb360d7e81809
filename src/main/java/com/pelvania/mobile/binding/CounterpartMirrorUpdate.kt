/*
 * Pairs a counterpart update mode with an optional counterpart mirror, null by default.
 */
package com.pelvania.mobile.binding

internal data class CounterpartMirrorUpdate(
    val mode: CounterpartUpdateMode,
    val counterpart: RelationshipCounterpartMirror? = null
)
