/*
 * Maps a push payload to a notification spec: human chat messages get the messages channel and
 * message category, anything else general and status. Copy and group key come from the kind
 * registry, and resolveStrict returns null for payloads it deems not displayable.
 */
package com.pelvania.mobile.push

object PelvaniaPushNotificationSpecResolver {
    /**
     * Held by this object, so every call omitting a registry uses this same instance.
     */
    private val defaultNotificationIdRegistry: ProcessLocalPelvaniaNotificationIdRegistry =
        ProcessLocalPelvaniaNotificationIdRegistry()

    fun resolve(
        payload: PelvaniaPushPayload,
        notificationIdRegistry: PelvaniaNotificationIdRegistry = defaultNotificationIdRegistry,
    ): PelvaniaPushNotificationSpec {
        val isHumanChatMessage = payload.isHumanChatMessage
        // Pair of title (first) and body (second), used for the rendered copy below.
        val renderedCopy = PelvaniaPushNotificationKindRegistry.copyFor(payload)
        return PelvaniaPushNotificationSpec(
            payload = payload,
            channel = if (isHumanChatMessage) {
                PelvaniaPushNotificationChannel.MESSAGES
            } else {
                PelvaniaPushNotificationChannel.GENERAL
            },
            category = if (isHumanChatMessage) {
                PelvaniaPushNotificationCategory.MESSAGE
            } else {
                PelvaniaPushNotificationCategory.STATUS
            },
            priority = if (payload.silent) {
                PelvaniaPushNotificationPriority.DEFAULT
            } else if (isHumanChatMessage) {
                PelvaniaPushNotificationPriority.HIGH
            } else {
                PelvaniaPushNotificationPriority.DEFAULT
            },
            notificationId = payload.stableNotificationId(notificationIdRegistry),
            groupKey = PelvaniaPushNotificationKindRegistry.groupFor(payload),
            renderedTitle = renderedCopy.first,
            renderedBody = renderedCopy.second,
        )
    }

    fun resolveStrict(
        payload: PelvaniaPushPayload,
        notificationIdRegistry: PelvaniaNotificationIdRegistry = defaultNotificationIdRegistry,
    ): PelvaniaPushNotificationSpec? {
        if (!PelvaniaPushNotificationKindRegistry.isDisplayable(payload)) return null
        return resolve(payload, notificationIdRegistry)
    }
}
