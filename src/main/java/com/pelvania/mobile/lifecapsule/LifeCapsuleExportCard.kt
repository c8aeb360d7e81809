package com.pelvania.mobile.lifecapsule

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri

/**
 * Resolves a clip's playable source (a remote one is fetched into the cache) and opens it for frame
 * reads; null when the clip has no source or the source cannot be opened.
 */
internal fun prepareLifeCapsuleExportClip(
    context: Context,
    source: LifeCapsuleClip,
    expectedScope: LifeCapsuleCacheScope?,
): LifeCapsulePreparedExportClip? {
    val videoSource = resolvePlayableClipVideoSourceForPlaybackBlocking(context, source, expectedScope = expectedScope)
        ?: return null
    val retriever = MediaMetadataRetriever()
    return runCatching {
        val uri = Uri.parse(videoSource.uriString)
        when (uri.scheme?.lowercase()) {
            "http", "https" -> retriever.setDataSource(videoSource.uriString, videoSource.headers)
            null, "" -> retriever.setDataSource(videoSource.uriString)
            else -> retriever.setDataSource(context, uri)
        }
        LifeCapsulePreparedExportClip(
            clip = source,
            retriever = retriever,
            durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: (source.durationSeconds * 1_000L),
            rotationDegrees = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                ?.toIntOrNull() ?: 0,
            videoSource = videoSource,
        )
    }.getOrElse {
        retriever.release()
        null
    }
}

/**
 * Draws the clip's frame at segmentTimeMs (held on its last frame once the clip is shorter than the
 * segment), rotated upright and centre-cropped into rect; false when no frame can be read.
 */
internal fun drawLifeCapsuleExportCard(
    canvas: Canvas,
    rect: RectF,
    clip: LifeCapsulePreparedExportClip,
    segmentTimeMs: Long,
    palette: LifeCapsuleExportPalette,
): Boolean {
    val timeMs = segmentTimeMs.coerceIn(0L, clip.durationMs.coerceAtLeast(0L))
    val frame = runCatching {
        clip.retriever.getFrameAtTime(timeMs * 1_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }.getOrNull()?.let { rotateLifeCapsuleBitmapIfNeeded(it, clip.rotationDegrees) } ?: return false
    canvas.drawRect(rect, Paint().apply { color = palette.placeholderFill })
    val scale = maxOf(rect.width() / frame.width, rect.height() / frame.height)
    val matrix = Matrix().apply {
        postTranslate(-frame.width / 2f, -frame.height / 2f)
        postScale(scale, scale)
        postTranslate(rect.centerX(), rect.centerY())
    }
    canvas.save()
    canvas.clipRect(rect)
    canvas.drawBitmap(frame, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    canvas.restore()
    frame.recycle()
    return true
}
