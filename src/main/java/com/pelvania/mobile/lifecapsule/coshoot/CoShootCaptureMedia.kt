/*
 * Reads a captured video's width, height and rotation through MediaMetadataRetriever. It returns
 * null if the URI does not parse, if the source cannot be opened, or if either dimension is
 * missing or not positive. The retriever is released on every path.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.Locale

internal fun inspectCoShootCaptureVideo(
    context: Context,
    uriString: String,
): CoShootCaptureVideoMetadata? {
    val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return null
    val retriever = MediaMetadataRetriever()
    return try {
        // A file URI that has a path is read straight from that path. Any other scheme, or a file
        // URI with no path, is opened through the Context.
        when (uri.scheme?.trim()?.lowercase(Locale.ROOT)) {
            "file" -> {
                val path = uri.path
                if (path.isNullOrBlank()) {
                    retriever.setDataSource(context, uri)
                } else {
                    retriever.setDataSource(path)
                }
            }

            else -> retriever.setDataSource(context, uri)
        }
        // A missing, non-numeric or zero width returns null here, and the finally block still
        // releases the retriever.
        val width = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: return null
        val height = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: return null
        // Unlike the size, a missing rotation is not fatal and falls back to 0.
        val rotation = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull()
            ?: 0
        CoShootCaptureVideoMetadata(
            width = width,
            height = height,
            rotationDegrees = rotation,
        )
    } catch (_: Exception) {
        // Any exception from opening the source or reading metadata becomes null rather than being
        // passed to the caller.
        null
    } finally {
        // Errors from release are ignored, so they cannot replace the result already chosen.
        runCatching { retriever.release() }
    }
}
