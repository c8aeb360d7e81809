/*
 * Carries what one posted push notification needs; rendered title and body fall back to the
 * payload's own text when not supplied.
 */
package com.pelvania.mobile.push

data class PelvaniaPushNotificationSpec(
    val payload: PelvaniaPushPayload,
    val channel: PelvaniaPushNotificationChannel,
    val category: PelvaniaPushNotificationCategory,
    val priority: PelvaniaPushNotificationPriority,
    val notificationId: Int,
    val alertOnce: Boolean = true,
    val groupKey: String = "general",
    val renderedTitle: String = payload.title,
    val renderedBody: String = payload.body,
)
