/*
 * Defines the interaction kinds, each with a wire string, a negative flag, a group, outgoing
 * summary text and a menu label; the companion object turns an incoming string back into a kind.
 */
package com.pelvania.mobile.chat

import java.util.Locale

enum class PairChatInteractionType(
    val wireValue: String,
    val negative: Boolean,
    val group: PairChatInteractionGroup,
    val outgoingSummary: String,
    val menuLabel: String,
) {
    MISS("miss", false, PairChatInteractionGroup.POSITIVE, "❤️", "爱心"),
    HUG("hug", false, PairChatInteractionGroup.POSITIVE, "我发来了要抱抱", "抱抱"),
    PAT("pat", false, PairChatInteractionGroup.POSITIVE, "我摸摸头", "摸摸头"),
    DISLIKE("dislike", true, PairChatInteractionGroup.NEGATIVE, "我要哄哄", "要哄哄"),
    ANGRY("angry", true, PairChatInteractionGroup.NEGATIVE, "我生气", "生气"),
    HIT("hit", false, PairChatInteractionGroup.NEUTRAL, "我打了你一下", "打你");

    companion object {
        fun fromWireValue(value: String?): PairChatInteractionType? {
            // Null, empty or whitespace-only input returns null here; otherwise " HUG " becomes
            // "hug".
            val normalized = value.orEmpty().trim().lowercase(Locale.ROOT).takeIf(String::isNotEmpty) ?: return null
            // Exact match on wireValue, so "hug" gives HUG and an unknown value gives null.
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
