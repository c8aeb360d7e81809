/*
 * Pairs a prompt type string with the image action to run for it.
 */
package com.pelvania.mobile.records

internal data class LifeScreenMediaAction(
    val promptType: String,
    val kind: LifeScreenMediaActionKind,
)
