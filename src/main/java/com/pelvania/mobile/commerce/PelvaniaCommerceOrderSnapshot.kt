/*
 * Holds one order as plain values, with amount kept as a String beside its currency.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceOrderSnapshot(
    val orderId: String,
    val productId: String,
    val skuId: String,
    val amount: String,
    val currency: String,
    val priceKind: String,
    val status: String
)
