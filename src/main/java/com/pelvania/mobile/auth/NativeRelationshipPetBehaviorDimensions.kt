/*
 * Twelve integer behavior traits for a relationship pet; data class equality compares all twelve,
 * and this class enforces no range on them.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipPetBehaviorDimensions(
    val warmth: Int,
    val energy: Int,
    val playfulness: Int,
    val curiosity: Int,
    val steadiness: Int,
    val attachment: Int,
    val verbosity: Int,
    val directness: Int,
    val humor: Int,
    val emotionalExpressiveness: Int,
    val initiative: Int,
    val comfortOrientation: Int,
)
