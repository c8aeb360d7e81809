/*
 * Radius range that a curve's scores map into, from minRadius to maxRadius.
 */
package com.pelvania.mobile.app

data class RelationshipRingSafeLayerBand(
    val minRadius: Float,
    val maxRadius: Float
)
