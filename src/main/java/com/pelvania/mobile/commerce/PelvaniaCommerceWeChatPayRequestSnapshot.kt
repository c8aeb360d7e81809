/*
 * Read-only value grouping the fields of a WeChat Pay request, all non-null strings, including
 * nonce, timestamp and signature.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommerceWeChatPayRequestSnapshot(
    val appId: String,
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonce: String,
    val timestamp: String,
    val signature: String,
)
