package com.pelvania.mobile.chat

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Local copies of chat media: a message's own attachment file when it is still on the device,
// else the signed URL fetched once into the cache (with the Host header the read needs).

private val chatMediaHttpClient by lazy { OkHttpClient() }

private suspend fun chatMediaFile(
    context: Context,
    localFilePath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
): File? = withContext(Dispatchers.IO) {
    localFilePath?.trim()?.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf(File::isFile)?.let { return@withContext it }
    val url = signedUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return@withContext null
    // The query of a signed URL changes on each signing, so the cache key is the path alone.
    val key = MessageDigest.getInstance("SHA-256").digest(url.substringBefore('?').toByteArray())
        .joinToString("") { "%02x".format(it) }
    val cached = File(File(context.cacheDir, "chat-media").apply { mkdirs() }, key)
    if (cached.isFile && cached.length() > 0) return@withContext cached
    runCatching {
        val request = Request.Builder().url(url).apply {
            remoteHostHeader?.trim()?.takeIf { it.isNotEmpty() }?.let { header("Host", it) }
        }.build()
        chatMediaHttpClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "media read failed (${response.code})" }
            val part = File.createTempFile(key, ".part", cached.parentFile)
            part.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
            check(part.renameTo(cached))
        }
        cached
    }.getOrNull()
}

/** A path MediaPlayer can play: the local recording, or the fetched copy of the signed URL. */
suspend fun resolveChatMediaPlayablePath(
    context: Context,
    localFilePath: String?,
    signedUrl: String?,
    remoteHostHeader: String? = null,
): String? = chatMediaFile(context, localFilePath, signedUrl, remoteHostHeader)?.absolutePath

suspend fun loadChatImageBitmap(
    context: Context,
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
): ImageBitmap? {
    val file = chatMediaFile(context, localAttachmentPath, signedUrl, remoteHostHeader) ?: return null
    return withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }
}

/** Copies an image or video message into the phone's gallery; false when it cannot be read or written. */
suspend fun saveChatMediaToPhone(
    context: Context,
    kind: String,
    localAttachmentPath: String?,
    signedUrl: String?,
    remoteHostHeader: String?,
    mimeType: String?,
): Boolean {
    val file = chatMediaFile(context, localAttachmentPath, signedUrl, remoteHostHeader) ?: return false
    val video = kind.trim().lowercase() == "video"
    return withContext(Dispatchers.IO) {
        runCatching {
            val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "pelvania-${System.currentTimeMillis()}")
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType?.trim()?.ifEmpty { null } ?: if (video) "video/mp4" else "image/jpeg")
                if (Build.VERSION.SDK_INT >= 29) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) "Movies/Pelvania" else "Pictures/Pelvania")
                }
            }
            val uri = context.contentResolver.insert(collection, values) ?: return@runCatching false
            context.contentResolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } } != null
        }.getOrDefault(false)
    }
}
