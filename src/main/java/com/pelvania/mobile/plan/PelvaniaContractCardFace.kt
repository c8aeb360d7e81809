/*
 * Minimal card reference: an id with an optional image URL.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractCardFace(
    val id: String,
    val imageUrl: String? = null,
)
