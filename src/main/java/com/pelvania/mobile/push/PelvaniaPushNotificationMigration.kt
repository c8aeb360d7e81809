/*
 * Recognizes the legacy product channel ids; a null id never counts as legacy.
 */
package com.pelvania.mobile.push

object PelvaniaPushNotificationMigration {
    val legacyProductChannelIds: Set<String> = setOf(
        "pelvania_mobile_messages",
        "pelvania_mobile_general"
    )

    fun isLegacyProductChannel(channelId: String?): Boolean =
        channelId != null && channelId in legacyProductChannelIds
}
