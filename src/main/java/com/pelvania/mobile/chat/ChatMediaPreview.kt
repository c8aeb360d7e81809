/*
 * Produces preview bitmaps for image and video chat bubbles through one process-wide memory cache
 * and one map of loads in progress, so each preview is decoded once. A cache key built from the
 * kind and the local path or query-less signed URL leads every caller into loadChatMediaPreview.
 * That function returns a cached bitmap, joins a load already running for the key, or runs the
 * loader chosen by kind and caches what it yields. The composables, the single-item prefetch and
 * the list prefetch all share that path, so a bitmap warmed by prefetch shows on the bubble's
 * first frame.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.rememberListenBondColors
import java.io.FileInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Debug-level log under the ChatMedia tag; here it records video poster failures.
 */
internal fun logChatMedia(message: String) {
    Log.d("ChatMedia", message)
}

/** Local path first, else the signed URL without its query (it changes on each signing). */
internal fun chatMediaPreviewCacheKey(kind: String, localAttachmentPath: String?, signedUrl: String?): String? {
    // Blank or whitespace-only values fall through to the next source, and with neither source the
    // preview gets no key. For example kind " Video ", no local path and signed URL
    // "media/v1.mp4?sig=abc" give "video:media/v1.mp4", so a re-signed URL for the same file hits
    // the same cache entry.
    val source = localAttachmentPath?.trim()?.takeIf(String::isNotEmpty)
        ?: signedUrl?.trim()?.takeIf(String::isNotEmpty)?.substringBefore('?')
        ?: return null
    return "${kind.trim().lowercase()}:$source"
}

/**
 * Loads currently running, keyed by cache key and guarded by synchronizing on the map itself; an
 * entry lives only from the start of its load until that load ends.
 */
private val chatMediaPreviewLoadsInFlight = mutableMapOf<String, CompletableDeferred<ImageBitmap>>()

/**
 * Under one lock it checks the memory cache, then a running load, and only then registers a new
 * deferred and marks this caller as the loader, so two callers for the same key can never both get
 * shouldLoad.
 */
private fun beginChatMediaPreviewLoad(cacheKey: String): ChatMediaPreviewLoadRequest =
    synchronized(chatMediaPreviewLoadsInFlight) {
        chatMediaPreviewMemoryCache.get(cacheKey)?.let { return ChatMediaPreviewLoadRequest(cachedBitmap = it) }
        chatMediaPreviewLoadsInFlight[cacheKey]?.let { return ChatMediaPreviewLoadRequest(deferred = it) }
        val deferred = CompletableDeferred<ImageBitmap>()
        chatMediaPreviewLoadsInFlight[cacheKey] = deferred
        ChatMediaPreviewLoadRequest(deferred = deferred, shouldLoad = true)
    }

/** One decode per cache key at a time; the others wait for it. A failed load caches nothing. */
private suspend fun loadChatMediaPreview(cacheKey: String, load: suspend () -> ImageBitmap?): ImageBitmap? {
    val request = beginChatMediaPreviewLoad(cacheKey)
    request.cachedBitmap?.let { return it }
    val deferred = request.deferred ?: return null
    if (!request.shouldLoad) {
        // A waiter shares the loader's outcome: if the loader cancels the deferred, await throws
        // and runCatching turns that into null.
        return runCatching { deferred.await() }.getOrNull()
    }
    // The in-flight entry is removed whether the load returned a bitmap, returned null or threw,
    // so a failed key is retried by its next caller instead of being waited on forever.
    val bitmap = try {
        runCatching { load() }.getOrNull()
    } finally {
        synchronized(chatMediaPreviewLoadsInFlight) { chatMediaPreviewLoadsInFlight.remove(cacheKey) }
    }
    if (bitmap == null) {
        // Cancelling wakes every waiter, and each of them then returns null.
        deferred.cancel()
    } else {
        // The bitmap is cached before the waiters are released, so it is already there for the
        // next caller by the time they resume.
        chatMediaPreviewMemoryCache.put(cacheKey, bitmap)
        deferred.complete(bitmap)
    }
    return bitmap
}

private suspend fun loadChatVideoPosterBitmap(
    context: Context,
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
): ImageBitmap? {
    val path = resolveChatMediaPlayablePath(context, localAttachmentPath, signedUrl, remoteHostHeader) ?: return null
    // Retrieval runs on the IO dispatcher. Any exception from opening the file, setting up the
    // retriever or reading the frame is logged and yields null, and the retriever is released in
    // every case.
    return withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            // use keeps the stream open for the setup and the frame read and closes it afterwards;
            // getFrameAtTime(0) asks for a frame at the very start, and a null frame gives a null
            // preview.
            FileInputStream(path).use { input ->
                LocalVideoFrameRetrieverSetup(input).invoke(retriever)
                retriever.getFrameAtTime(0)?.asImageBitmap()
            }
        } catch (error: Exception) {
            logChatMedia("video_poster_failure path=$path message=${error.message}")
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}

/**
 * Picks the loader by kind, normalized as in the cache key: " Video " or "VIDEO" take the
 * first-frame path, and every other kind, unknown ones included, takes the image loader.
 */
private fun chatMediaPreviewLoader(
    context: Context,
    kind: String,
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
): suspend () -> ImageBitmap? =
    if (kind.trim().lowercase() == "video") {
        { loadChatVideoPosterBitmap(context, localAttachmentPath, signedUrl, remoteHostHeader) }
    } else {
        ChatMediaImagePreviewBitmap(context, localAttachmentPath, signedUrl, remoteHostHeader)
    }

/** Warms the preview cache for one image or video so its bubble shows at once. */
suspend fun prefetchChatMediaVisualPreview(
    context: Context,
    kind: String,
    signedUrl: String?,
    remoteHostHeader: String?,
    localAttachmentPath: String? = null,
) {
    val cacheKey = chatMediaPreviewCacheKey(kind, localAttachmentPath, signedUrl) ?: return
    // Returns once the preview is cached or its load has failed; a missing key makes this a no-op.
    loadChatMediaPreview(cacheKey, chatMediaPreviewLoader(context, kind, localAttachmentPath, signedUrl, remoteHostHeader))
}

internal suspend fun prefetchChatMediaVisualTargets(
    context: Context,
    targets: List<ChatMediaVisualPrefetchTarget>,
) {
    // Targets load one after another, each one waiting for its own load or joining a load already
    // running, and each supplies its own precomputed cache key.
    targets.forEach { target ->
        loadChatMediaPreview(
            target.cacheKey,
            chatMediaPreviewLoader(context, target.kind, target.localAttachmentPath, target.signedUrl, target.remoteHostHeader),
        )
    }
}

@Composable
private fun ChatMediaVisualPreview(
    kind: String,
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
    contentDescription: String?,
    modifier: Modifier,
    placeholderLabel: String,
    contentScale: ContentScale,
) {
    val context = LocalContext.current.applicationContext
    val cacheKey = chatMediaPreviewCacheKey(kind, localAttachmentPath, signedUrl)
    // Keyed on cacheKey, so a new key reseeds the state from the memory cache; a hit shows the
    // image on the first frame with no placeholder.
    var bitmap by remember(cacheKey) {
        mutableStateOf(cacheKey?.let(chatMediaPreviewMemoryCache::get))
    }
    LaunchedEffect(cacheKey) {
        // The load is skipped when the cache already supplied the bitmap. A null key never loads,
        // so the placeholder stays.
        if (cacheKey != null && bitmap == null) {
            bitmap = loadChatMediaPreview(
                cacheKey,
                chatMediaPreviewLoader(context, kind, localAttachmentPath, signedUrl, remoteHostHeader),
            )
        }
    }
    // Copied to a local so the delegated state can be smart-cast to non-null.
    val loaded = bitmap
    if (loaded != null) {
        Image(
            bitmap = loaded,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        val colors = rememberListenBondColors()
        Box(modifier = modifier.background(colors.surfaceSoft), contentAlignment = Alignment.Center) {
            if (placeholderLabel.isNotBlank()) {
                Text(
                    text = placeholderLabel,
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(8.dp),
                )
            }
        }
    }
}

/**
 * Fixes the kind to image; everything else is shared with the video preview.
 */
@Composable
fun ChatMediaImagePreview(
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholderLabel: String = "",
    contentScale: ContentScale = ContentScale.Crop,
) = ChatMediaVisualPreview(
    "image", localAttachmentPath, signedUrl, remoteHostHeader, contentDescription, modifier, placeholderLabel, contentScale,
)

/** A video's first frame, standing for the video until it is opened. */
@Composable
fun ChatMediaVideoPreview(
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    placeholderLabel: String = "",
    contentScale: ContentScale = ContentScale.Crop,
) = ChatMediaVisualPreview(
    "video", localAttachmentPath, signedUrl, remoteHostHeader, contentDescription, modifier, placeholderLabel, contentScale,
)

/** One voice player for the screen, released when the screen leaves composition. */
@Composable
fun rememberChatVoicePlaybackController(): ChatVoicePlaybackController {
    // Created once per call site. DisposableEffect is keyed on this same instance, so release runs
    // only when the call leaves composition.
    val controller = remember { ChatVoicePlaybackController() }
    DisposableEffect(controller) {
        onDispose { controller.release() }
    }
    return controller
}
