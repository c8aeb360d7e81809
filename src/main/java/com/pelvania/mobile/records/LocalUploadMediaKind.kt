/*
 * Lists upload media kinds, each with a fixed wire string. fromWireValue trims its input, matches
 * case-sensitively and returns null when nothing matches.
 */
package com.pelvania.mobile.records

enum class LocalUploadMediaKind(val wireValue: String) {
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    TEXT("text"),
    OTHER("other");

    companion object {
        fun fromWireValue(value: String): LocalUploadMediaKind? {
            val needle = value.trim()
            return entries.firstOrNull { it.wireValue == needle }
        }
    }
}
