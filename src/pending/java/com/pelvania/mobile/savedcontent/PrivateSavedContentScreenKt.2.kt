package com.pelvania.mobile.savedcontent

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

// Falls back to the sender label when no explicit role is set.
private fun privateSavedContentSenderRole(
    message: PrivateSavedContentMessage
): String {
    // The role always wins when it has any non-blank text; an all-whitespace role counts as empty
    // and falls back to the label.
    return message.senderRole.trim().lowercase().ifEmpty {
        when (message.senderLabel.trim()) {
            "我" -> "you"
            "对方" -> "other"
            else -> message.senderLabel.trim().lowercase()
        }
    }
}


private fun privateSavedContentMessageSenderKey(
    message: PrivateSavedContentMessage
): String {
    // Role and account id together form the key, so one account id under two roles gives two keys,
    // e.g. "you:42" and "other:42".
    return "${privateSavedContentSenderRole(message)}:${message.senderAccountId}"
}


// Labels of up to two code points are shown whole; longer ones are cut to their first character.
private fun privateSavedContentAvatarMonogram(
    label: String
): String {
    // A blank or all-whitespace label falls back to "我".
    return label
        .trim()
        .takeIf(String::isNotEmpty)
        ?.let { if (it.codePointCount(0, it.length) > 2) it.take(1) else it }
        ?: "我"
}


private fun privateSavedContentLocalDate(
    value: String
): LocalDate? {
    // The date uses the device's current zone, so one instant can give different dates on
    // different devices.
    return privateSavedContentInstant(value)?.let { instant ->
        instant.atZone(ZoneId.systemDefault()).toLocalDate()
    }
}


// Accepts an ISO instant, or an ISO offset date-time as a fallback.
private fun privateSavedContentInstant(
    value: String
): Instant? {
    val trimmedValue = value.trim()

    // A parse failure is swallowed; if both formats fail the result is null rather than an
    // exception.
    return runCatching {
        Instant.parse(trimmedValue)
    }.getOrNull()
        ?: runCatching {
            OffsetDateTime.parse(trimmedValue).toInstant()
        }.getOrNull()
}


fun privateSavedContentCardPresentation(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null,
    isRetrying: Boolean
): PrivateSavedContentCardPresentation {
    // An active retry overrides the status and outcome; kind only picks which placeholder text is
    // shown.
    return if (isRetrying) {
        PrivateSavedContentCardPresentation(
            statusLabel = "正在重试",
            summaryPlaceholder = if (kind == PrivateSavedContentKind.NOTES) {
                "聆伴正在重新整理这条小记。"
            } else {
                "正在重新保存这条收藏。"
            },
            actionLabel = "重试中"
        )
    } else {
        PrivateSavedContentCardPresentation(
            statusLabel = privateSavedContentStatusLabel(
                kind = kind,
                status = status,
                generationOutcome = generationOutcome
            ),
            summaryPlaceholder = privateSavedContentSummaryPlaceholder(
                kind = kind,
                status = status,
                generationOutcome = generationOutcome
            ),
            actionLabel = "重试"
        )
    }
}


fun privateSavedContentStatusLabel(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null
): String {
    return when (kind) {
        // Favorites ignore the generation outcome.
        PrivateSavedContentKind.FAVORITES -> status.userLabel
        // This when has no else branch, so it must cover every status.
        PrivateSavedContentKind.NOTES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "正在保存小记"
            PrivateSavedContentStatus.SAVED -> "小记已保存"
            PrivateSavedContentStatus.COPY_FAILED -> "小记保存失败"
            PrivateSavedContentStatus.GENERATING -> "正在整理"
            // The outcome only matters for READY notes; a null or any other outcome gives the
            // plain ready label.
            PrivateSavedContentStatus.READY -> when (generationOutcome) {
                PrivateSavedContentGenerationOutcome.PARTIAL -> "部分小记已整理"
                PrivateSavedContentGenerationOutcome.EMPTY -> "没有生成概要"
                else -> "小记已整理"
            }
            PrivateSavedContentStatus.GENERATION_FAILED -> "整理失败"
        }
    }
}


fun privateSavedContentSummaryPlaceholder(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null
): String {
    return when (kind) {
        PrivateSavedContentKind.FAVORITES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "正在保存这条收藏。"
            PrivateSavedContentStatus.SAVED -> "这条内容已收藏。"
            PrivateSavedContentStatus.COPY_FAILED -> "收藏保存失败，可以稍后重试。"
            PrivateSavedContentStatus.GENERATING -> "正在整理这条收藏。"
            PrivateSavedContentStatus.READY -> "收藏内容已整理。"
            PrivateSavedContentStatus.GENERATION_FAILED ->
                "概要生成失败，可以稍后重试。"
        }
        PrivateSavedContentKind.NOTES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "聆伴正在保存这条小记。"
            PrivateSavedContentStatus.SAVED -> "这条小记已保存。"
            PrivateSavedContentStatus.COPY_FAILED -> "小记保存失败，可以稍后重试。"
            PrivateSavedContentStatus.GENERATING -> "聆伴正在整理这条小记。"
            PrivateSavedContentStatus.READY -> when (generationOutcome) {
                PrivateSavedContentGenerationOutcome.PARTIAL -> "这条小记已部分整理完成。"
                PrivateSavedContentGenerationOutcome.EMPTY -> "这段内容暂时没有生成概要。"
                else -> "这条小记已整理完成。"
            }
            PrivateSavedContentStatus.GENERATION_FAILED ->
                "概要生成失败，可以稍后重试。"
        }
    }
}
