/*
 * Identifies one card face by file, code label, kind and number.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractAssetCardFace(
    val fileName: String,
    val codeLabel: String,
    val kind: PelvaniaContractAssetCardFaceKind,
    val number: Int,
) {
    val fallbackTitle: String
        get() = codeLabel
}
