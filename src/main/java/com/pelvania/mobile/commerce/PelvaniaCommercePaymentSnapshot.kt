/*
 * Holds one payment's ids, channel, status and amount, with the amount kept as text.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommercePaymentSnapshot(
    val paymentId: String,
    val orderId: String,
    val channel: String,
    val amount: String,
    val currency: String,
    val status: String
)
