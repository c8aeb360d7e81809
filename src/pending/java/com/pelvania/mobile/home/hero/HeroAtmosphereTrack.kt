package com.pelvania.mobile.home.hero

/** Returns this value when it is finite and positive, otherwise [fallback]. */
private fun Float.finitePositiveOr(fallback: Float): Float {
    // NaN and infinities fail isFinite; for example, 0f.finitePositiveOr(1f) returns 1f.
    return if (isFinite() && this > 0f) this else fallback
}
