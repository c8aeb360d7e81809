/*
 * Enumerates the upload surfaces, each with a fixed wire string. fromWireValue trims its input,
 * matches case-sensitively and returns null for any string it does not recognise.
 */
package com.pelvania.mobile.records

enum class LocalUploadSurface(val wireValue: String) {
    LIFE_CAPSULE_CLIP("life_capsule_clip"),
    LIFE_SCREEN_PHOTO("life_screen_photo"),
    LIFE_SCREEN_VOICE("life_screen_voice"),
    CHAT_MEDIA("chat_media"),
    WORLD_COVER("world_cover");

    companion object {
        fun fromWireValue(value: String): LocalUploadSurface? {
            val needle = value.trim()
            return entries.firstOrNull { it.wireValue == needle }
        }
    }
}
