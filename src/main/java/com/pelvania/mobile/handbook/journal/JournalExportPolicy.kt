/*
 * Decides how a journal page is exported. planJournalExport picks PNG or MP4 from the video
 * playback plan. The two dimension resolvers cap the pixel count by scaling both sides by one
 * square-root factor and keep each side even. buildJournalVideoRenderLayers splits the renderable
 * elements into static and video layers in z order. The gallery destination and display name
 * helpers give the saved file its path, MIME type and timestamped name, and the functions share
 * only the pixel caps and the directory name constant.
 */
package com.pelvania.mobile.handbook.journal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

internal const val JOURNAL_EXPORT_DIRECTORY_NAME = "Quillpad"
internal const val JOURNAL_MAX_EXPORT_PIXELS = 12_000_000L
/**
 * All static layers share this budget; each layer gets it divided by the layer count.
 */
internal const val JOURNAL_MAX_STATIC_LAYER_PIXELS = 8_000_000L

/**
 * Returns false for CANCELLING as well, so only a running export reports that it can be cancelled.
 */
internal fun canCancelJournalExport(state: JournalExportState): Boolean {
    return state == JournalExportState.RUNNING
}

internal fun planJournalExport(page: JournalPage): JournalExportPlan {
    return planJournalExport(page.elements)
}

internal fun planJournalExport(elements: List<PageElement>): JournalExportPlan {
    val videoPlan = buildJournalVideoPlaybackPlan(elements)
    return JournalExportPlan(
        mediaType = if (videoPlan.durationsById.isEmpty()) {
            JournalExportMediaType.PNG_IMAGE
        } else {
            JournalExportMediaType.MP4_VIDEO
        },
        videoPlaybackPlan = videoPlan,
    )
}

/**
 * Blank text, brushes with no points and every format element are left out of both export and
 * render layers.
 */
internal fun PageElement.isJournalExportRenderable(): Boolean = when (this) {
    is PageElement.TextElement -> text.isNotBlank()
    is PageElement.ImageElement,
    is PageElement.VideoElement,
    is PageElement.StickerElement,
    -> true
    is PageElement.BrushElement -> points.isNotEmpty()
    is PageElement.FormatElement -> false
}

internal fun JournalExportMediaType.galleryDestination(
    directoryName: String = JOURNAL_EXPORT_DIRECTORY_NAME,
): JournalGallerySaveDestination {
    return JournalGallerySaveDestination(
        collection = galleryCollection,
        publicDirectory = publicDirectory,
        relativePath = "$publicDirectory/$directoryName",
        mimeType = mimeType,
        extension = extension,
    )
}

internal fun createJournalExportDisplayName(
    mediaType: JournalExportMediaType,
    timestamp: Date = Date(),
): String {
    // Locale.US keeps the digits ASCII, and the millisecond field separates exports made within
    // the same second.
    val formatted = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(timestamp)
    return "quillpad-journal-$formatted.${mediaType.extension}"
}

/**
 * 按静态层数量分摊像素上限，并缩放为不小于 2 的偶数尺寸。
 */
internal fun resolveJournalStaticLayerDimensions(
    outputWidth: Int,
    outputHeight: Int,
    staticLayerCount: Int,
): JournalExportDimensions {
    fun evenAtLeastTwo(value: Float): Int {
        val rounded = value.toInt().coerceAtLeast(2)
        // Floors first and then rounds down to even, so 1081.7 becomes 1080 and 3.9 becomes 2.
        return (rounded / 2 * 2).coerceAtLeast(2)
    }

    val safeWidth = outputWidth.coerceAtLeast(2)
    val safeHeight = outputHeight.coerceAtLeast(2)
    val reservedLayerCount = staticLayerCount.coerceAtLeast(1)
    // With 3 static layers, each may hold 2,666,666 pixels, so a 1080x1920 frame (2,073,600
    // pixels) keeps a scale of 1.
    val maxLayerPixels = (JOURNAL_MAX_STATIC_LAYER_PIXELS / reservedLayerCount)
        .coerceAtLeast(4L)
    val pixels = safeWidth.toLong() * safeHeight.toLong()
    val scale = if (pixels > maxLayerPixels) {
        sqrt(maxLayerPixels.toDouble() / pixels.toDouble()).toFloat()
    } else {
        1f
    }
    return JournalExportDimensions(
        width = evenAtLeastTwo(safeWidth * scale),
        height = evenAtLeastTwo(safeHeight * scale),
    )
}

internal fun resolveJournalExportDimensions(
    requestedWidth: Int,
    requestedHeight: Int,
): JournalExportDimensions {
    val safeWidth = requestedWidth.coerceAtLeast(2)
    val safeHeight = requestedHeight.coerceAtLeast(2)
    val pixels = safeWidth.toLong() * safeHeight.toLong()
    val scale = if (pixels > JOURNAL_MAX_EXPORT_PIXELS) {
        // A 4000x4000 request is 16,000,000 pixels, so the scale is sqrt(0.75), about 0.866, and
        // each side becomes 3464.
        sqrt(JOURNAL_MAX_EXPORT_PIXELS.toDouble() / pixels.toDouble()).toFloat()
    } else {
        1f
    }
    return JournalExportDimensions(
        width = (safeWidth * scale).toInt().coerceAtLeast(2) / 2 * 2,
        height = (safeHeight * scale).toInt().coerceAtLeast(2) / 2 * 2,
    )
}

/**
 * 将“静态图片/界面静态控件 -> 视频 -> 静态图片/界面静态控件”保存为连续层。
 * 相邻静态元素合并为同一静态层。
 */
internal fun buildJournalVideoRenderLayers(
    elements: List<PageElement>,
): List<JournalVideoRenderLayer> {
    val layers = mutableListOf<JournalVideoRenderLayer>()
    val pendingStaticIds = mutableListOf<String>()
    elements
        .filter { it.isJournalExportRenderable() }
        .sortedBy { it.zIndex }
        .forEach { element ->
            when (element) {
                is PageElement.VideoElement -> {
                    // A static layer is added before every video even when it is empty, so n
                    // videos always give n+1 static layers alternating with them.
                    layers += JournalVideoRenderLayer.Static(pendingStaticIds.toList())
                    pendingStaticIds.clear()
                    layers += JournalVideoRenderLayer.Video(element.id)
                }
                else -> pendingStaticIds += element.id
            }
        }
    // This trailing layer holds everything above the last video, or every renderable element when
    // there is no video.
    layers += JournalVideoRenderLayer.Static(pendingStaticIds.toList())
    return layers
}
