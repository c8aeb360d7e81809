/*
 * Shows the first frame of a resolved clip video as a poster, with a plain surface until a frame
 * is ready. The composable reads a shared poster cache first. On a miss it decodes a frame on the
 * IO dispatcher, limited to two decodes at once across all posters, and stores the result in the
 * cache. Decoding opens a MediaMetadataRetriever according to the URI scheme, shrinks the frame to
 * at most 480 px on the longer side where the platform allows, and then applies the video's
 * rotation.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.pelvania.mobile.app.listenBondMediaBaseSurface
import com.pelvania.mobile.lifecapsule.LifeCapsuleClip
import com.pelvania.mobile.lifecapsule.LifeCapsuleResolvedVideoSource
import com.pelvania.mobile.lifecapsule.resolvePlayableClipVideoSource
import com.pelvania.mobile.lifecapsule.rotateLifeCapsuleBitmapIfNeeded
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private const val CO_SHOOT_POSTER_CACHE_MAX_ENTRIES = 8

internal const val CO_SHOOT_POSTER_MAX_DIMENSION_PX = 480

internal const val CO_SHOOT_POSTER_MAX_CONCURRENT_READS = 2

// Limits how many poster frames are decoded at the same time.
private val coShootPosterReadSemaphore = Semaphore(CO_SHOOT_POSTER_MAX_CONCURRENT_READS)

/**
 * One instance is shared by every poster, so a frame decoded once is reused across recompositions
 * and screens.
 */
internal val coShootPosterFrameCache = CoShootPosterFrameCache(CO_SHOOT_POSTER_CACHE_MAX_ENTRIES)

fun resolveCoShootPosterVideoSource(
    context: Context,
    clip: LifeCapsuleClip,
): LifeCapsuleResolvedVideoSource? =
    resolvePlayableClipVideoSource(context, clip)

@Composable
fun CoShootVideoPoster(
    source: LifeCapsuleResolvedVideoSource,
    centerCrop: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The state is keyed on source, so a new source starts fresh. Seeding it from the cache shows
    // an already cached frame on the first composition, without waiting for the effect.
    val frameState = remember(source) {
        mutableStateOf<android.graphics.Bitmap?>(
            coShootPosterFrameCache.get(source)
        )
    }
    LaunchedEffect(context, source) {
        // The cache is checked again because another poster may have filled it after this state
        // was seeded.
        coShootPosterFrameCache.get(source)?.let {
            frameState.value = it
            return@LaunchedEffect
        }
        // The permit is taken before the switch to IO, so extra posters suspend here instead of
        // occupying IO threads.
        val extracted = coShootPosterReadSemaphore.withPermit {
            withContext(Dispatchers.IO) {
                extractCoShootPosterFrame(context, source)?.also { bitmap ->
                    coShootPosterFrameCache.put(source, bitmap)
                }
            }
        }
        // A failed decode stores null, which leaves the placeholder showing.
        frameState.value = extracted
    }

    val frame = frameState.value
    // A recycled bitmap cannot be drawn, so it also falls back to the placeholder.
    if (frame != null && !frame.isRecycled) {
        Image(
            bitmap = frame.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
            contentScale = if (centerCrop) ContentScale.Crop else ContentScale.Fit,
        )
    } else {
        Box(modifier = modifier.background(listenBondMediaBaseSurface()))
    }
}

internal fun extractCoShootPosterFrame(
    context: Context,
    source: LifeCapsuleResolvedVideoSource,
): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        val uri = Uri.parse(source.uriString)
        // The scheme is compared trimmed and lowercased. http and https sources use the string
        // overload so that the source's headers are sent with the request.
        when (uri.scheme?.trim()?.lowercase(Locale.ROOT)) {
            "file" -> {
                // A file URI with a blank path goes through the context overload instead of the
                // raw path.
                val path = uri.path?.takeIf(String::isNotBlank)
                if (path != null) {
                    retriever.setDataSource(path)
                } else {
                    retriever.setDataSource(context, uri)
                }
            }

            "http", "https" -> retriever.setDataSource(source.uriString, source.headers)
            else -> retriever.setDataSource(context, uri)
        }
        // A missing or non-numeric rotation becomes 0.
        val rotation = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            ?.toIntOrNull()
            ?: 0
        val width = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
        val height = retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
        // Scaled extraction needs API 27 and both dimensions. For example, a 1920x1080 video gives
        // a scale of 0.25 and a 480x270 frame, while a 320x240 video keeps a scale of 1.
        val frame = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
            width != null &&
            height != null
        ) {
            // Downscale so the longer side stays within the poster size limit.
            val scale = minOf(
                1f,
                CO_SHOOT_POSTER_MAX_DIMENSION_PX.toFloat() / maxOf(width, height),
            )
            // If scaled extraction throws or returns null, the code falls back to an unscaled
            // frame taken with OPTION_CLOSEST.
            runCatching {
                retriever.getScaledFrameAtTime(
                    0L,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    (width * scale).toInt().coerceAtLeast(1),
                    (height * scale).toInt().coerceAtLeast(1),
                )
            }.getOrNull() ?: retriever.getFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST,
            )
        } else {
            // The code tries the nearest sync frame first, then the exact closest frame.
            retriever.getFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: retriever.getFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST,
            )
        }
        frame?.let { rotateLifeCapsuleBitmapIfNeeded(it, rotation) }
    } catch (_: Throwable) {
        // Any failure, including one in setDataSource, becomes null instead of propagating.
        null
    } finally {
        // This runs on every path, so the retriever is always released.
        retriever.release()
    }
}
