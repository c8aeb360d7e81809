/*
 * Lists the two co-shoot view modes: by day or by month.
 */
package com.pelvania.mobile.lifecapsule.coshoot

enum class CoShootViewMode {

    DAY,

    MONTH,
}
