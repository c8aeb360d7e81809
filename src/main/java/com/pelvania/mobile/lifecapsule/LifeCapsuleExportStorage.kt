/*
 * Copies videos into the device's shared video collection through MediaStore. Both public save
 * paths end in insertLifeCapsuleVideo and pass it a lambda that opens the source stream. A gallery
 * row is inserted first, then filled, and deleted again if the copy does not finish. The clip path
 * runs on the IO dispatcher and resolves and materializes the clip's source before copying.
 */
package com.pelvania.mobile.lifecapsule

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only supplies a default display-name prefix and then delegates to the generic video save.
 */
internal fun saveCoShootExportToPhone(
    context: Context,
    sourceFile: File,
    displayNamePrefix: String = "同拍",
) = saveLifeCapsuleVideoFileToPhone(
    context = context,
    sourceFile = sourceFile,
    displayNamePrefix = displayNamePrefix,
)

/** Copies a video file into the phone's gallery (Movies/Pelvania); false when nothing was written. */
internal fun saveLifeCapsuleVideoFileToPhone(
    context: Context,
    sourceFile: File,
    displayNamePrefix: String,
): Boolean = sourceFile.isFile && insertLifeCapsuleVideo(context, displayNamePrefix) { sourceFile.inputStream() }

/**
 * Saves one clip's video to the phone: its playable source is resolved (a remote one is fetched
 * into the cache first) and copied into the gallery.
 */
internal suspend fun saveLifeCapsuleClipToPhoneAsync(context: Context, clip: LifeCapsuleClip): Boolean =
    withContext(Dispatchers.IO) {
        // With no playable source there is nothing to copy, so the save returns false before
        // MediaStore is touched.
        val source = resolvePlayableClipVideoSourceForPlayback(context, clip) ?: return@withContext false
        val uriString = materializeLifeCapsuleVideoSourceForPlayback(context, source).uriString
        val uri = Uri.parse(uriString)
        insertLifeCapsuleVideo(context, "片段") {
            // A string with no URI scheme is treated as a plain file path; any other value is
            // opened through the content resolver.
            if (uri.scheme.isNullOrEmpty()) File(uriString).inputStream() else context.contentResolver.openInputStream(uri)
        }
    }

/**
 * Returns true only when a row was inserted and the stream copy completed; an exception anywhere
 * in the process yields false.
 */
private fun insertLifeCapsuleVideo(context: Context, displayNamePrefix: String, open: () -> InputStream?): Boolean =
    runCatching {
        val values = ContentValues().apply {
            // The millisecond timestamp gives each save its own name, in the form
            // prefix-<millis>.mp4.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "$displayNamePrefix-${System.currentTimeMillis()}.mp4")
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            // RELATIVE_PATH is only set from API 29 on; on older versions the resolver chooses the
            // location.
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Pelvania")
        }
        val resolver = context.contentResolver
        val target = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
        // This counts as written only if both streams opened; a null input or output stream, or a
        // copy that throws, gives false.
        val written = runCatching { open()?.use { input -> resolver.openOutputStream(target)?.use { input.copyTo(it) } } != null }.getOrDefault(false)
        // The empty row is removed so that a failed copy leaves no blank entry in the gallery.
        if (!written) resolver.delete(target, null, null)
        written
    }.getOrDefault(false)
