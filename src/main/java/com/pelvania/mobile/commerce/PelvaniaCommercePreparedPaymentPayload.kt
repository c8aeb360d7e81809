/*
 * Pairs a payment snapshot with an idempotent flag and nullable WeChat Pay request and Alipay
 * order-string data; visible only within this module.
 */
package com.pelvania.mobile.commerce

internal data class PelvaniaCommercePreparedPaymentPayload(
    val payment: PelvaniaCommercePaymentSnapshot,
    val idempotent: Boolean,
    val weChatPayRequest: PelvaniaCommerceWeChatPayRequestSnapshot?,
    val alipayOrderString: String?
)
