/*
 * Returned by prepareMembershipPurchase: order and payment are always set, while quote,
 * weChatPayRequest and alipayOrderString may each be null.
 */
package com.pelvania.mobile.commerce

data class PelvaniaCommercePaymentPreparationSnapshot(
    val quote: PelvaniaCommerceMembershipQuoteSnapshot?,
    val order: PelvaniaCommerceOrderSnapshot,
    val payment: PelvaniaCommercePaymentSnapshot,
    val idempotent: Boolean,
    val weChatPayRequest: PelvaniaCommerceWeChatPayRequestSnapshot?,
    val alipayOrderString: String?
)
