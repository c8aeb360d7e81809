/*
 * Holds one card's id, number, holder and optional face and title. The bundled face fallback flag
 * is off unless set.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractFlipCard(
    val id: Int,
    val cardNumber: String,
    val holderName: String,
    val face: PelvaniaContractCardFace? = null,
    val faceTitle: String? = null,
    val allowBundledFaceFallback: Boolean = false,
)
