package com.pelvania.mobile.lifecapsule

import android.content.Context
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun publishProgress(onProgress: (Float) -> Unit, progress: Float) = onProgress(progress.coerceIn(0f, 1f))

/**
 * Stitches the detail page's clips into one video and saves it to the phone; returns the message
 * shown to the user. The weekly slots are used when there are any, else the standard page's slots,
 * else the fallback clips, one segment each in their order.
 */
internal suspend fun exportLifeCapsuleDetailPayloadToPhone(
    context: Context,
    payload: DetailExportPayload,
    palette: LifeCapsuleExportPalette,
    onProgress: (Float) -> Unit,
): String = withContext(Dispatchers.IO) {
    val plan = buildLifeCapsuleDetailExportPlan(payload)
    if (plan.segments.isEmpty()) return@withContext "这一天还没有可以导出的片段。"
    val outputFile = File.createTempFile("life-capsule-export-", ".mp4", context.cacheDir)
    try {
        val saved = renderLifeCapsuleDetailExport(context, plan, palette, outputFile, onProgress) &&
            saveLifeCapsuleVideoFileToPhone(context, outputFile, "生活胶囊")
        if (saved) onProgress(1f)
        if (saved) "这一天的拼接视频已经存到手机。" else "这一天的拼接视频导出失败了，请稍后再试。"
    } finally {
        outputFile.delete()
    }
}

internal fun buildLifeCapsuleDetailExportPlan(payload: DetailExportPayload): LifeCapsuleDetailExportPlan {
    val weekly = payload.weeklySlots.filter { it.hasContent }
        .map { Triple(it.timeLabel ?: it.topLabel.orEmpty(), it.selfClip, it.partnerClip) }
    val standard = payload.standardPage?.slots.orEmpty()
        .filter { it.selfClip != null || it.partnerClip != null }
        .sortedWith(compareBy({ it.sortHour }, { it.sequenceInHour }))
        .map { Triple(it.timeLabel, it.selfClip, it.partnerClip) }
    val fallback = payload.fallbackClips.map { Triple(it.postedAtLabel, it, null) }
    val segments = weekly.ifEmpty { standard }.ifEmpty { fallback }.map { (label, self, partner) ->
        // The longest clip sets the segment's length, at least one second.
        val seconds = maxOf(self?.durationSeconds ?: 0, partner?.durationSeconds ?: 0)
        LifeCapsuleDetailExportSegment(label, self, partner, (seconds * 1_000L).coerceAtLeast(1_000L))
    }
    return LifeCapsuleDetailExportPlan(
        logTitle = payload.logTitle,
        date = payload.standardPage?.date
            ?: payload.weeklySlots.firstNotNullOfOrNull { it.date }
            ?: payload.fallbackClips.firstNotNullOfOrNull { it.capturedOnDate }
            ?: LocalDate.now(LIFE_CAPSULE_BUSINESS_ZONE),
        participantMode = payload.participantMode,
        creatorOwnedByPartner = payload.creatorOwnedByPartner,
        selfOwnerLabel = payload.selfOwnerLabel,
        partnerOwnerLabel = payload.partnerOwnerLabel,
        segments = segments,
    )
}
