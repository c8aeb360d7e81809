/*
 * Holds the code label, title and body text for one card.
 */
package com.pelvania.mobile.plan

internal data class PelvaniaContractAssetCardCopy(
    val codeLabel: String,
    val title: String,
    val body: String,
)
