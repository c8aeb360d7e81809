package com.pelvania.mobile.records

/**
 * Which surface the route shows. `LIFE_SCREEN` is the only value.
 */
enum class LifeScreenRouteSurface {
    LIFE_SCREEN
}
