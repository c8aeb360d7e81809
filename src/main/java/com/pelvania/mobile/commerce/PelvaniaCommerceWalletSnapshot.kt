/*
 * Read-only value for a wallet's credit pool state, with available and reserved credits kept as
 * separate counts and optional membership fields.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceWalletSnapshot(
    val productId: String,
    val creditPoolCode: String,
    val membershipTier: String?,
    val membershipEffectiveEnd: String?,
    val availableCredits: Long,
    val reservedCredits: Long,
    val updatedAt: String,
)
