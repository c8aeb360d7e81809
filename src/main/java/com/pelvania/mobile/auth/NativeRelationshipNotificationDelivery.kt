/*
 * Describes one notification delivery to an account's endpoint; only outboxEventId is nullable,
 * and it defaults to null.
 */
package com.pelvania.mobile.auth

data class NativeRelationshipNotificationDelivery(
    val deliveryId: String,
    val outboxEventId: String? = null,
    val endpointId: String,
    val accountId: String,
    val status: String,
    val kind: String,
)
