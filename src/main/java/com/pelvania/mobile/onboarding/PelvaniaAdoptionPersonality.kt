/*
 * Lists the three adoption personalities, each with the key the adoption store persists and a
 * display label.
 */
package com.pelvania.mobile.onboarding

enum class PelvaniaAdoptionPersonality(
    val storageKey: String,
    val label: String,
) {
    GENTLE(
        storageKey = "gentle",
        label = "温柔贴心",
    ),
    PLAYFUL(
        storageKey = "playful",
        label = "活泼调皮",
    ),
    CALM(
        storageKey = "calm",
        label = "冷静严谨",
    ),
    ;

    companion object {
        fun fromStorageKey(value: String?): PelvaniaAdoptionPersonality? {
            // Uses an exact, case-sensitive match on storageKey, so null or unknown values give
            // null.
            return entries.firstOrNull { it.storageKey == value }
        }
    }
}
