package com.pelvania.mobile.home.hero

/**
 * NaN, infinities, zero and negatives all give fallback, which is itself never checked.
 */
internal fun Float.finitePositiveOr(fallback: Float): Float =
    if (this.isFinite() && this > 0f) this else fallback
