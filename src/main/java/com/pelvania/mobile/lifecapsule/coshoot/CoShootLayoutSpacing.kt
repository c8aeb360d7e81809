package com.pelvania.mobile.lifecapsule.coshoot

/**
 * Immutable pair of float gaps, one between rows and one between columns.
 */
data class CoShootLayoutSpacing(val rowGap: Float, val columnGap: Float)
