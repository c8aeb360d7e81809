package com.pelvania.mobile.records

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.buildTlsAuthorityOverride
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private val lifeScreenRemoteImageClients = LifeScreenRemoteImageClientPool()

private suspend fun downloadLifeScreenRemoteImageBytes(
    rawUrl: String,
    config: LifeScreenRemoteImageConfig
): ByteArray? = withContext(Dispatchers.IO) {
    // A malformed URL yields null without a request.
    val url = runCatching { URL(rawUrl) }.getOrNull() ?: return@withContext null
    val override = buildTlsAuthorityOverride(url, config.authorityHost)
    // Clients are shared per target, TLS override and trusted debug CA.
    val clientKey = buildString {
        append(url.protocol).append('|')
        append(url.authority).append('|')
        append(override).append('|')
        append(config.authorityHost.orEmpty()).append('|')
        // A missing debug CA contributes 0, so such clients share a key.
        append(config.debugCaPem?.contentHashCode() ?: 0)
    }
    val client = lifeScreenRemoteImageClients.getOrCreate(clientKey) {
        createLifeScreenRemoteImageClient(
            url = url,
            override = override,
            config = config,
            hostHeaderValue = override?.hostHeaderValue
        )
    }
    val request = Request.Builder()
        .url(url)
        .apply {
            config.authorizationHeader?.let { header("Authorization", it) }
        }
        .get()
        .build()
    try {
        executeLifeScreenRemoteImageCall(client, request).use { response ->
            val body = response.body ?: return@use null
            // contentLength() is -1 when the size is unknown, so this check only rejects declared
            // oversize bodies; the read loop enforces the same 12 MiB (12 × 1024 × 1024) cap on
            // actual bytes.
            if (!response.isSuccessful || body.contentLength() > 12_582_912L) return@use null
            body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16_384)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > 12_582_912L) return@use null
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being turned into a null
        // result.
        throw cause
    } catch (_: Exception) {
        null
    }
}

private suspend fun executeLifeScreenRemoteImageCall(client: OkHttpClient, request: Request): Response =
    suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine also cancels the in-flight HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                if (continuation.isActive) continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                if (continuation.isActive) {
                    continuation.resumeWith(Result.success(response))
                } else {
                    // A response that arrives after cancellation is closed here, because nothing
                    // else will close it.
                    response.close()
                }
            }
        })
    }

private fun decodeSampledImageBitmap(bytes: ByteArray, maxDimensionPx: Int = 1600): ImageBitmap? {
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The bounds-only pass allocates no pixels; bytes that cannot be decoded leave
        // non-positive dimensions.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampledBitmapScale(bounds.outWidth, bounds.outHeight, maxDimensionPx)
            // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: Exception) {
        null
    }
}

/**
 * Returns a power of two. Example: 4000×3000 with max 1600 halves to 2000×1500 (scale 2), then
 * 1000×750 (scale 4).
 */
private fun sampledBitmapScale(width: Int, height: Int, maxDimensionPx: Int): Int {
    var scale = 1
    var widthScale = width
    var heightScale = height
    while (widthScale > maxDimensionPx || heightScale > maxDimensionPx) {
        scale *= 2
        widthScale /= 2
        heightScale /= 2
    }
    return scale.coerceAtLeast(1)
}

@Composable
private fun rememberLifeScreenAudioController(
    key: Any? = null,
    context: Context,
    onPlaybackError: (String) -> Unit
): LifeScreenAudioController {
    // The controller survives callback changes but always calls the newest callback.
    val latestOnPlaybackError = rememberUpdatedState(onPlaybackError)
    // A new controller is created only when key or context changes.
    return remember(key, context) {
        LifeScreenAudioController(context) { message ->
            latestOnPlaybackError.value(message)
        }
    }
}

internal fun lifeScreenAuthorizationHeader(context: Context): String? {
    // Any failure reading the session, or a blank token, yields no header.
    return runCatching {
        val sessionSnapshot = NativeAuthSessionStore(
            SessionMirrorStore.fromContext(context.applicationContext)
        ).read()
        sessionSnapshot?.accessToken
            ?.trim()
            ?.takeIf { token -> token.isNotEmpty() }
            ?.let { token -> "Bearer $token" }
    }.getOrNull()
}

fun lifeScreenPhotoInteractionBlocked(
    actionPromptVisible: Boolean,
    mediaActionPending: Boolean,
    cropDraftPending: Boolean
): Boolean {
    return actionPromptVisible || mediaActionPending || cropDraftPending
}
