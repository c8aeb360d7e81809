package com.pelvania.mobile.records

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.pelvania.mobile.chat.resolveChatMediaRemoteHostHeader
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun rememberWorldRemoteMediaHostHeader(rawUrl: String?): String? {
    // Read once and kept for the life of this composition.
    val config =
        remember {
            RuntimeConfigProvider().read()
        }
    // Recomputed only when rawUrl changes. A blank URL yields null.
    return remember(rawUrl) {
        rawUrl
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { ru ->
                resolveChatMediaRemoteHostHeader(ru, config)
            }
    }
}

private suspend fun loadLocalHeaderImage(localFilePath: String): ImageBitmap? {
    return withContext(Dispatchers.IO) {
        // A missing file or a failed decode yields null instead of throwing.
        runCatching {
            File(localFilePath)
                .takeIf { it.isFile }
                ?.let { decodeSampledBitmapFromFile(localFilePath, maxDimensionPx = 1600) }
                ?.asImageBitmap()
        }.getOrNull()
    }
}


fun resolveWorldEntryDisplayName(
    entry: WorldEntry,
    currentProfileName: String?,
    partnerDisplayName: String?,
): String {
    val fallbackAuthorName =
        entry.author.name
            .trim()
            .ifEmpty { null }
    // Explicit names win, then the entry's own author name, then the actor label.
    return when (entry.author.actor) {
        WorldActor.ME ->
            currentProfileName?.trim()?.ifEmpty { null }
                ?: fallbackAuthorName
                ?: WorldActor.ME.label
        WorldActor.PARTNER ->
            partnerDisplayName?.trim()?.ifEmpty { null }
                ?: fallbackAuthorName
                ?: WorldActor.PARTNER.label
        WorldActor.AI ->
            fallbackAuthorName
                ?: "聆伴"
    }
}

fun presentWorldEntry(
    entry: WorldEntry,
    partnerActualName: String?,
    partnerDisplayName: String?,
): WorldEntry {
    // Manual posts are shown as written. Every other source gets partner-name substitution in each
    // text field.
    if (entry.source == WorldSource.MANUAL_POST) {
        return entry
    }
    return entry.copy(
        title = presentWorldStructuredText(entry.title, partnerActualName, partnerDisplayName),
        body = presentWorldStructuredText(entry.body, partnerActualName, partnerDisplayName),
        media =
            entry.media.map { item ->
                item.copy(
                    label = presentWorldStructuredText(item.label, partnerActualName, partnerDisplayName),
                )
            },
        meta =
            entry.meta.map { item ->
                item.copy(
                    value = presentWorldStructuredText(item.value, partnerActualName, partnerDisplayName),
                )
            },
        detail =
            entry.detail?.copy(
                title = presentWorldStructuredText(entry.detail.title, partnerActualName, partnerDisplayName),
                body = presentWorldStructuredText(entry.detail.body, partnerActualName, partnerDisplayName),
                highlights =
                    entry.detail.highlights.map { item ->
                        presentWorldStructuredText(item, partnerActualName, partnerDisplayName)
                    },
            ),
    )
}

fun presentWorldStructuredText(
    text: String,
    partnerActualName: String?,
    partnerDisplayName: String?,
): String {
    val actualName = partnerActualName?.trim()?.ifEmpty { null }
    val displayName = partnerDisplayName?.trim()?.ifEmpty { null }
    // Replaces only when both names are present and differ. The replacement is a case-sensitive
    // substring swap of every occurrence.
    if (actualName == null || displayName == null || actualName == displayName) {
        return text
    }
    return text.replace(actualName, displayName)
}

private fun buildTimelineSections(entries: List<WorldEntry>): List<WorldTimelineSection> {
    val grouped = linkedMapOf<String, MutableList<WorldEntry>>()
    entries.forEach { entry ->
        val key = dateKey(entry.publishedAtEpochMs)
        grouped.getOrPut(key) { mutableListOf() }.add(entry)
    }
    return grouped.map { (key, sectionEntries) ->
        val latestEpoch = sectionEntries.first().publishedAtEpochMs
        WorldTimelineSection(
            key = key,
            monthLabel = sectionMonthLabel(latestEpoch),
            dayLabel = sectionDayLabel(latestEpoch),
            entries = sectionEntries,
        )
    }
}

/**
 * Formats in the device's default time zone, so the day boundaries follow local time.
 */
private fun dateKey(epochMs: Long): String = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(epochMs))

private fun sectionMonthLabel(epochMs: Long): String = SimpleDateFormat("M月", Locale.CHINA).format(Date(epochMs))

private fun sectionDayLabel(epochMs: Long): String = SimpleDateFormat("dd", Locale.CHINA).format(Date(epochMs))

private fun formatFeedMetaTime(epochMs: Long): String = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(epochMs))

private fun formatWorldAudioDuration(durationMs: Int?): String {
    // Rounds up to whole seconds: 1 ms gives "1s", 1500 ms gives "2s". Null or negative durations
    // become 0 and show "未满 1s".
    val totalSeconds = ((durationMs ?: 0).coerceAtLeast(0) + 999) / 1000
    return when {
        totalSeconds > 0 -> "${totalSeconds}s"
        else -> "未满 1s"
    }
}

private fun decodeSampledBitmapFromFile(
    localFilePath: String,
    maxDimensionPx: Int,
): android.graphics.Bitmap? {
    val boundsOptions =
        BitmapFactory.Options().apply {
            // Bounds-only pass reads outWidth and outHeight without allocating pixels.
            inJustDecodeBounds = true
        }
    BitmapFactory.decodeFile(localFilePath, boundsOptions)
    val width = boundsOptions.outWidth
    val height = boundsOptions.outHeight
    // Unreadable or non-image files leave the bounds non-positive, so no full decode is attempted.
    if (width <= 0 || height <= 0) {
        return null
    }

    var sampleSize = 1
    // Halves resolution in powers of two until both sides fit. For a 4000×3000 image and a 1600
    // limit, sampleSize goes 1, 2, 4, giving roughly 1000×750.
    while (width / sampleSize > maxDimensionPx || height / sampleSize > maxDimensionPx) {
        sampleSize *= 2
    }

    val decodeOptions =
        BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
    return BitmapFactory.decodeFile(localFilePath, decodeOptions)
}

private fun pickedLocalImageFromPayload(payload: JSONObject): PickedLocalImage {
    val localFilePath =
        payload.optString("localFilePath").trim().ifEmpty {
            // A path is required. The MIME type and file name may be absent.
            throw IllegalStateException("选中的图片暂时不可用。")
        }
    return PickedLocalImage(
        localFilePath = localFilePath,
        mimeType = payload.optString("mimeType").trim().ifEmpty { null },
        fileName = payload.optString("fileName").trim().ifEmpty { null },
    )
}

private fun WorldMedia.previewUrl(): String? {
    // The preview URL is preferred. A blank value counts as absent and falls back to signedUrl.
    previewSignedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    return signedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

private fun WorldMedia.playbackUrl(): String? {
    playbackSignedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let { return it }
    return signedUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

private fun resolveDraftPreviewLocalPath(item: WorldDraftMedia): String? {
    return item.localPayloadJson
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let(::worldDraftPayloadLocalFilePath)
}

private fun worldDraftMediaFromPickerPayload(payload: JSONObject): WorldDraftMedia {
    val label = payload.optString("fileName").trim()
    // A missing or unrecognised kind is treated as an image.
    val kind =
        when (payload.optString("kind").trim().lowercase(Locale.ROOT)) {
            "video" -> WorldMediaKind.VIDEO
            "audio" -> WorldMediaKind.AUDIO
            else -> WorldMediaKind.IMAGE
        }
    val displayLabel =
        label.ifEmpty {
            when (kind) {
                WorldMediaKind.IMAGE -> "图片"
                WorldMediaKind.VIDEO -> "视频"
                WorldMediaKind.AUDIO -> "音频"
            }
        }
    // The source falls back from file path, to data URL, to the display label.
    val source =
        payload.optString("localFilePath").trim().ifEmpty { null }
            ?: payload.optString("dataUrl").trim().ifEmpty { null }
            ?: displayLabel
    return WorldDraftMedia(
        source = source,
        label = displayLabel,
        kind = kind,
        mimeType = payload.optString("mimeType").trim().ifEmpty { null },
        localPayloadJson = payload.toString().let(::normalizeWorldDraftLocalPayloadJson),
    )
}
