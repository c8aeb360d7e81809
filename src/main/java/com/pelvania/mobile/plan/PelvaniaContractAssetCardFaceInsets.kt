/*
 * Holds integer insets for each side of a card face.
 */
package com.pelvania.mobile.plan

internal data class PelvaniaContractAssetCardFaceInsets(
    val top: Int,
    val bottom: Int,
    val left: Int,
    val right: Int,
)
