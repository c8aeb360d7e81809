/*
 * One price for a channel and country region, amount stored as text.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommercePriceOption(
    val channel: String,
    val countryRegion: String,
    val currency: String,
    val amount: String,
    val priceKind: String
)
