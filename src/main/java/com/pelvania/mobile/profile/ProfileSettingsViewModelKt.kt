/*
 * Classifies membership order status strings as paid or closed, and maps closed statuses to
 * display labels. Every check trims and lowercases first, so " Expired " matches "expired".
 */
package com.pelvania.mobile.profile

internal fun membershipOrderIsPaid(status: String): Boolean =
    status.trim().lowercase() in setOf("paid", "succeeded", "completed", "fulfilled")

internal fun membershipOrderIsClosed(status: String): Boolean =
    status.trim().lowercase() in setOf("failed", "payment_failed", "canceled", "cancelled", "closed", "refunded", "expired")

/**
 * Statuses not named here get the else label: paid ones, unknown ones and the empty string.
 */
internal fun membershipOrderStatusLabel(status: String): String =
    when (status.trim().lowercase()) {
        "refunded" -> "已退款"
        "canceled", "cancelled" -> "已取消"
        "failed", "payment_failed" -> "支付失败"
        "expired" -> "已过期"
        "closed" -> "已关闭"
        else -> "状态未完成"
    }
