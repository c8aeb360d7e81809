/*
 * Lists four card rarity tiers, declared from ORDINARY to MEMORABLE.
 */
package com.pelvania.mobile.plan

enum class PelvaniaContractRarity {
    ORDINARY,
    RARE,
    COLLECTIBLE,
    MEMORABLE
}
