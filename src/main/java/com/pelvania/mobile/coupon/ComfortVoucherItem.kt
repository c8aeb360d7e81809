/*
 * One granted voucher: its ids, title, reason and grant time, plus the grantor's account id,
 * optional name and avatar.
 */
package com.pelvania.mobile.coupon

data class ComfortVoucherItem(
    val couponId: String,
    val spaceId: String,
    val threadId: String? = null,
    val title: String,
    val reason: String,
    val grantedAt: String,
    val grantorAccountId: String,
    val grantorDisplayName: String? = null,
    val grantorAvatarUrl: String? = null
)
