// Stand-in for the journal's video renderer (the decoders, hardware encoder and muxer that lay the
// page's static layers over its videos into an MP4), which cannot be rebuilt here. It prepares each
// video from its local file, walks the render layers over the output's duration and reports progress,
// but encodes nothing: the output takes the bytes of the audio owner's (else the first) video.
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File

internal object JournalVideoExporter {
    class PreparedJournalVideo(val element: PageElement.VideoElement, val file: File, val durationMs: Long)

    /** The video's local file and duration, or null when the page's copy of it is not on this device. */
    suspend fun prepareVideo(context: Context, repository: SharedJournalRepository, element: PageElement.VideoElement): PreparedJournalVideo? {
        val source = repository.resolveJournalMediaSource(element.uri, element.mediaKey) ?: return null
        val file = Uri.parse(source.uri).takeIf { it.scheme == "file" }?.path?.let(::File)?.takeIf { it.isFile } ?: return null
        return PreparedJournalVideo(element, file, element.durationMs)
    }

    suspend fun encode(
        context: Context,
        videos: List<PreparedJournalVideo>,
        renderLayers: List<JournalVideoRenderLayer>,
        staticBitmaps: List<Bitmap>,
        audioOwnerId: String?,
        durationMs: Long,
        output: File,
        width: Int,
        height: Int,
        sourceCanvasWidth: Float,
        onProgress: suspend (Float) -> Unit,
    ) {
        check(staticBitmaps.size == renderLayers.count { it is JournalVideoRenderLayer.Static }) { "每个静态层需要一张位图。" }
        val frameMs = 1000L / 30
        for (at in 0 until durationMs step frameMs) onProgress(0.95f * at / durationMs)
        val source = videos.firstOrNull { it.element.id == audioOwnerId } ?: videos.first()
        source.file.copyTo(output, overwrite = true)
    }

    /** Releases what [prepareVideo] holds: nothing here, the files stay the page's. */
    fun preparedVideoResources(prepared: List<PreparedJournalVideo>) = Unit
}
