/*
 * Builds gentle-ping text for the chat composer, either a fixed message on its own or the user's
 * draft placed behind a softening prefix. Variants are picked by an index that wraps, so any
 * integer maps onto a list entry.
 */
package com.pelvania.mobile.chat

import kotlin.math.abs

private val DIRECT_GENTLE_PING_VARIANTS = listOf(
    "不用急着回我，我只是想轻轻问问你，今天还好吗？",
    "看到再回我就好，我只是想跟你说一声，我在想你。",
    "不用特地马上回我，我只是想轻轻关心你一下。"
)

private val SOFTENED_DRAFT_PREFIXES = listOf(
    "不用急着回我，我只是想温柔一点地说：",
    "不用马上回我，我只是想轻轻地补一句：",
    "看到的时候再回我就好，我其实是想这样说："
)

fun buildDirectGentlePingPrefill(variantIndex: Int = 0): String {
    return DIRECT_GENTLE_PING_VARIANTS[
        normalizeVariantIndex(variantIndex, DIRECT_GENTLE_PING_VARIANTS.size)
    ]
}

fun buildSoftenedGentlePingFromDraft(text: String, variantIndex: Int = 0): String {
    val normalized = normalizeSourceText(text)
    // A blank or whitespace-only draft falls back to the direct message with the same index.
    if (normalized.isEmpty()) return buildDirectGentlePingPrefill(variantIndex)
    val prefix = SOFTENED_DRAFT_PREFIXES[
        normalizeVariantIndex(variantIndex, SOFTENED_DRAFT_PREFIXES.size)
    ]
    return prefix + ensureSentenceEnding(normalized)
}

fun buildComposerPrefillNotice(label: String): String {
    return "“${label.trim()}”已放入输入框"
}

private fun normalizeVariantIndex(variantIndex: Int, size: Int): Int {
    if (size <= 0) return 0
    // abs then modulo wraps the index onto the list; for example, -4 with size 3 gives 4 % 3 = 1.
    val normalized = abs(variantIndex) % size
    return normalized
}

private fun normalizeSourceText(text: String): String {
    // Trims the text and collapses each run of whitespace, newlines included, to a single space.
    return text.trim().replace(Regex("\\s+"), " ")
}

private fun ensureSentenceEnding(text: String): String {
    // A full stop is appended unless the text already ends in one of the listed punctuation marks.
    return if (Regex("[。！？!?]$").containsMatchIn(text)) text else "$text。"
}
