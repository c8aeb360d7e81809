/*
 * Names the four sides of a card face.
 */
package com.pelvania.mobile.plan

internal enum class PelvaniaContractAssetCardFaceEdge {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
