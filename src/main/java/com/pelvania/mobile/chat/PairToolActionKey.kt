/*
 * Keys twelve pair-tool actions, visible only inside this module.
 */
package com.pelvania.mobile.chat

internal enum class PairToolActionKey {
    CAMERA,
    ALBUM,
    CALL,
    CO_READING,
    TODAY_TOPIC,
    COOLDOWN,
    MEDIATE,
    DECISION_WHEEL,
    TACIT_QUIZ,
    PELVANIA_STICKERS,
    VOICE_CALL,
    VIDEO_CALL
}
