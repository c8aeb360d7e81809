/*
 * Identifies chat icons, covering call, media, input-mode, activity and playback actions.
 */
package com.pelvania.mobile.chat

enum class ChatGlyph {
    MORE,
    HEART,
    MIC,
    PLUS,
    CLOSE,
    SEND,
    CAMERA,
    ALBUM,
    PHONE,
    VIDEO,
    BOOK,
    SPARK,
    MEDIATE,
    WHEEL,
    QUIZ,
    EMOJI,
    STICKER,
    KEYBOARD,
    SPEAKER,
    REFRESH,
    PLAY,
    PAUSE,
}
