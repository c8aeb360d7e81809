/*
 * Cleans up short co-shoot captions and splits them into lines for display, and decides when a
 * caption can be edited.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.normalizeLifeCapsuleCaption

/**
 * Caption length limit, applied after whitespace is collapsed and trimmed.
 */
private const val CO_SHOOT_MAX_CAPTION_LENGTH = 40

/**
 * Applies the shared caption normalizer, folds each run of whitespace into one space, trims, then
 * cuts the result to 40 characters.
 */
fun normalizeCoShootCaption(value: String): String =
    normalizeLifeCapsuleCaption(value)
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(CO_SHOOT_MAX_CAPTION_LENGTH)

fun coShootCaptionLines(
    value: String,
    maxCharsPerLine: Int = 20,
    maxLines: Int = 2,
): List<String> {
    val normalized = normalizeCoShootCaption(value)
    // An empty caption or a non-positive limit gives no lines.
    if (normalized.isEmpty() || maxCharsPerLine <= 0 || maxLines <= 0) return emptyList()
    val visible = normalized.take(
        minOf(normalized.length, maxCharsPerLine * maxLines),
    )
    val lineCount = minOf(
        maxLines,
        ((visible.length + maxCharsPerLine - 1) / maxCharsPerLine).coerceAtLeast(1),
    )
    // Balances the lines instead of filling the first one; for example, 30 characters with the
    // defaults give lineCount 2 and charsPerLine 15, so two 15-character lines.
    val charsPerLine = (visible.length + lineCount - 1) / lineCount
    return visible.chunked(charsPerLine).take(maxLines)
}

/**
 * A caption is editable only on the user's own confirmed slot with a matching key, a valid scope
 * and a non-blank remote clip id.
 */
fun coShootCaptionIsEditable(
    key: CoShootSlotKey,
    slot: CoShootSlotState,
    scope: CoShootScope?,
): Boolean =
    key.owner == CoShootOwner.SELF &&
        scope?.isValid() == true &&
        slot.key == key &&
        slot.status == CoShootSlotStatus.CONFIRMED &&
        !slot.remoteClipId.isNullOrBlank()
