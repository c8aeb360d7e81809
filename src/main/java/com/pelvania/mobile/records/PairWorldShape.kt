/*
 * Names the corner shapes shared by world-page cards and sections.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.app.ListenBondShapes

internal object PairWorldShape {
    val card = ListenBondShapes.corner12
    val section = ListenBondShapes.corner22
}
