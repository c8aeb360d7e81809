/*
 * Renders a journal page that contains video into a temporary MP4 in the app cache and returns
 * that file. The videos are prepared first and checked against the page's elements. The non-video
 * content is then drawn into one bitmap per static render layer, and everything goes to the
 * encoder with the layer order and the audio owner. If any step fails, the partial file is
 * deleted, and bitmaps that were built are recycled after encoding either way.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.graphics.Bitmap
import java.io.File

internal suspend fun exportJournalVideoFile(
    context: Context,
    page: JournalPage,
    repository: SharedJournalRepository,
    colors: JournalExportColors,
    displayDensity: Float,
    outputWidth: Int,
    outputHeight: Int,
    onProgress: suspend (Float) -> Unit,
): File {
    // The resolved size, not the raw request, drives the encoder and the static layer sizing.
    val dimensions = resolveJournalExportDimensions(
        requestedWidth = outputWidth,
        requestedHeight = outputHeight,
    )
    val width = dimensions.width
    val height = dimensions.height
    val file = File.createTempFile("acme-journal-export-", ".mp4", context.cacheDir)
    // These are declared outside the try so the finally blocks can see what was prepared and
    // whether encoding finished.
    var prepared = emptyList<JournalVideoExporter.PreparedJournalVideo>()
    var bitmaps = emptyList<Bitmap>()
    var completed = false
    try {
        val videos = page.elements.filterIsInstance<PageElement.VideoElement>()
        if (videos.isEmpty()) {
            throw IllegalArgumentException("没有可导出的手记视频。")
        }
        val playbackPlan = buildJournalVideoPlaybackPlan(page.elements)
        // A single unreadable video aborts the whole export, and the outer finally then deletes
        // the temp file.
        prepared = videos.map { element ->
            JournalVideoExporter.prepareVideo(context, repository, element)
                ?: throw IllegalStateException("手记视频暂时无法读取：${element.id}")
        }
        // Every image element counts as readable by id here; only the videos were actually loaded.
        requireCompleteJournalExportMedia(validateJournalExportMedia(
            elements = page.elements,
            readableImageIds = page.elements.filterIsInstance<PageElement.ImageElement>()
                .mapTo(linkedSetOf()) { it.id },
            readableVideoIds = prepared.mapTo(linkedSetOf()) { it.element.id },
        ))

        // The export length is the longest video, so 3000 ms and 5000 ms give 5000, and an
        // all-zero set becomes 1.
        val duration = prepared.maxOfOrNull { it.durationMs }?.coerceAtLeast(1L)
            ?: throw IllegalStateException("手记视频没有有效时长。")
        val renderLayers = buildJournalVideoRenderLayers(page.elements)
        val staticLayers = renderLayers.filterIsInstance<JournalVideoRenderLayer.Static>()
        val staticDimensions = resolveJournalStaticLayerDimensions(
            outputWidth = width,
            outputHeight = height,
            staticLayerCount = staticLayers.size,
        )
        bitmaps = buildList {
            staticLayers.forEachIndexed { index, layer ->
                add(
                    if (layer.elementIds.isEmpty() && index > 0) {
                        // Empty layers above the base only need a tiny transparent placeholder.
                        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
                    } else {
                        // Only the base layer (index 0) draws the page background, so every layer
                        // above it keeps a transparent backdrop.
                        JournalBitmapExporter.render(
                            context,
                            page,
                            repository,
                            colors,
                            staticDimensions.width,
                            staticDimensions.height,
                            displayDensity,
                            includePageBackground = index == 0,
                            elementIds = layer.elementIds.toSet(),
                        )
                    },
                )
            }
        }
        try {
            JournalVideoExporter.encode(
                context = context,
                videos = prepared,
                renderLayers = renderLayers,
                staticBitmaps = bitmaps,
                audioOwnerId = playbackPlan.audioOwnerId,
                durationMs = duration,
                output = file,
                width = width,
                height = height,
                sourceCanvasWidth = page.canvasWidth,
                onProgress = onProgress,
            )
            // The outer finally deletes the file only when this line was not reached.
            completed = true
            onProgress(1f)
        } finally {
            // The isRecycled check skips bitmaps that have already been recycled.
            bitmaps.forEach { bitmap ->
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    } finally {
        JournalVideoExporter.preparedVideoResources(prepared)
        if (!completed) file.delete()
    }
    return file
}
