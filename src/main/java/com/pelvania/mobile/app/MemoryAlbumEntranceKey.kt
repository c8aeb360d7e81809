/*
 * Names the seven memory album entrances, each mapped to a shell surface by
 * resolveMemoryAlbumOpenPlan.
 */
package com.pelvania.mobile.app

enum class MemoryAlbumEntranceKey {
    RELATIONSHIP_HANDBOOK,
    PELVANIA_DIARY,
    CHAT_FAVORITES,
    PRIVATE_MEMORY,
    RELATIONSHIP_RING,
    COMFORT_VOUCHERS,
    CO_READING_RECORDS,
}
