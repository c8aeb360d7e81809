/*
 * Names the two camera start modes and the strings that carry them in intent extras.
 */
package com.pelvania.mobile.media

import java.util.Locale

enum class ChatCameraLaunchMode(val wireValue: String) {
    PHOTO("photo"),
    VIDEO("video");

    companion object {
        /**
         * Ignores case and surrounding spaces, so " Video " gives VIDEO, and null or unknown
         * values give PHOTO.
         */
        fun fromWireValue(rawValue: String?): ChatCameraLaunchMode {
            val normalized = rawValue?.trim()?.lowercase(Locale.ROOT).orEmpty()
            return entries.firstOrNull { entry -> entry.wireValue == normalized } ?: PHOTO
        }
    }
}
