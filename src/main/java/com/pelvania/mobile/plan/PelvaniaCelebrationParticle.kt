/*
 * Immutable values for one particle; being private, only code in this file uses it.
 */
package com.pelvania.mobile.plan

private data class PelvaniaCelebrationParticle(
    val angle: Float,
    val distance: Float,
    val radius: Float,
    val phaseOffset: Float,
    val ray: Boolean
)
