package com.pelvania.mobile.push

/**
 * Maps a notification identity to a stable Android notification id.
 */
interface PelvaniaNotificationIdRegistry {
    fun idFor(identity: String): Int

    fun find(identity: String): Int?
}
