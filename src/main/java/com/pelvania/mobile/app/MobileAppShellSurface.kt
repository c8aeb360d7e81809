/*
 * Enumerates the twenty surfaces the app shell can show, from home and chat to countdown, memory
 * and relationship pages.
 */
package com.pelvania.mobile.app

enum class MobileAppShellSurface {
    HOME,
    LIFE_CAPSULE,
    LIFE_SCREEN,
    CHAT,
    RELATIONSHIP_BINDING,
    PROFILE_SETTINGS,
    MEMORY_ALBUM,
    COUNTDOWN_LIST,
    COUNTDOWN_DETAIL,
    CREATE_COUNTDOWN,
    CO_READING_RECORDS,
    CHAT_FAVORITES,
    PRIVATE_MEMORY,
    PELVANIA_CONTRACT,
    COMPANION_PROBE,
    COMFORT_VOUCHERS,
    RELATIONSHIP_HANDBOOK,
    RELATIONSHIP_RING,
    PAIR_WORLD,
    PELVANIA_DIARY,
}
