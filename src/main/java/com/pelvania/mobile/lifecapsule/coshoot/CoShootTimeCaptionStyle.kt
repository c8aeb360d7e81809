/*
 * Value holder for caption styling; the overlay reads only its letter spacing.
 */
package com.pelvania.mobile.lifecapsule.coshoot

data class CoShootTimeCaptionStyle(
    val hasContainer: Boolean,
    val hasShadow: Boolean,
    val letterSpacingSp: Float,
)
