/*
 * Opens the system photo picker for one or several images or videos, copies each chosen item into
 * the app cache and gives the caller JSON describing the copy. The pick methods go through two
 * launch helpers, which store the caller's callback in a pending field and then launch. The
 * registered result handlers take that field, clear it and answer it. Only one request may be
 * outstanding across both pickers, and because both registrations have no lifecycle owner, dispose
 * must be called to unregister them.
 */
package com.pelvania.mobile.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import org.json.JSONObject
import java.io.File
import java.util.UUID

class MediaPickerLauncher(
    activity: ComponentActivity,
    private val contentResolver: ContentResolver,
) {
    private val appContext: Context = activity.applicationContext
    /**
     * Non-null only while a single-item pick is in flight, so it also acts as the busy flag.
     */
    private var pendingCallback: ((Result<JSONObject>) -> Unit)? = null
    private var pendingMultipleCallback: ((Result<List<JSONObject>>) -> Unit)? = null
    /**
     * The random UUID keeps keys distinct when several instances register on the same activity.
     */
    private val pickerLauncher =
        activity.activityResultRegistry.register(
            "media-picker-${UUID.randomUUID()}",
            ActivityResultContracts.PickVisualMedia(),
        ) { uri ->
            val callback = pendingCallback
            // Cleared before the callback runs so the callback can start another pick without
            // being rejected as busy.
            pendingCallback = null
            if (callback == null) {
                // A result with no pending caller, such as one arriving after dispose, is dropped.
                return@register
            }
            if (uri == null) {
                callback(Result.failure(IllegalStateException("picker cancelled")))
                return@register
            }
            // A failure in type detection or copying reaches the caller as a failed Result.
            callback(runCatching { buildPayload(uri) })
        }

    private val multiplePickerLauncher =
        activity.activityResultRegistry.register(
            "media-picker-${UUID.randomUUID()}",
            ActivityResultContracts.PickMultipleVisualMedia(maxItems = MAX_MULTI_PICK_ITEMS),
        ) { uris ->
            val callback = pendingMultipleCallback
            pendingMultipleCallback = null
            if (callback == null) {
                return@register
            }
            // The multiple-item contract reports cancellation as an empty list rather than null.
            if (uris.isEmpty()) {
                callback(Result.failure(IllegalStateException("picker cancelled")))
                return@register
            }
            // One failing item fails the whole batch, so the caller gets every payload in pick
            // order or a single failure.
            callback(runCatching { uris.map(::buildPayload) })
        }

    fun pickMedia(onResult: (Result<JSONObject>) -> Unit) {
        launchPicker(
            mediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo,
            onResult = onResult,
        )
    }

    fun pickImage(onResult: (Result<JSONObject>) -> Unit) {
        launchPicker(
            mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly,
            onResult = onResult,
        )
    }

    fun pickVideo(onResult: (Result<JSONObject>) -> Unit) {
        launchPicker(
            mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly,
            onResult = onResult,
        )
    }

    fun pickMultipleMedia(onResult: (Result<List<JSONObject>>) -> Unit) {
        launchMultiplePicker(
            mediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo,
            onResult = onResult,
        )
    }

    private fun launchPicker(
        mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType,
        onResult: (Result<JSONObject>) -> Unit,
    ) {
        // Either kind of pending request blocks both helpers, so single and multiple picks never
        // overlap.
        if (pendingCallback != null || pendingMultipleCallback != null) {
            onResult(Result.failure(IllegalStateException("picker busy")))
            return
        }

        // Set before launch so the handler finds it; if launch throws, it is cleared below so
        // later picks are not stuck as busy.
        pendingCallback = onResult
        val launchResult = runCatching {
            pickerLauncher.launch(PickVisualMediaRequest(mediaType))
        }
        launchResult.exceptionOrNull()?.let { error ->
            pendingCallback = null
            // A blank or missing message is replaced by a fixed localized text, and the original
            // exception is kept as the cause.
            onResult(Result.failure(IllegalStateException(error.message?.trim()?.takeIf { it.isNotEmpty() } ?: "当前设备暂时无法打开媒体选择器。", error)))
        }
    }

    private fun launchMultiplePicker(
        mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType,
        onResult: (Result<List<JSONObject>>) -> Unit,
    ) {
        if (pendingCallback != null || pendingMultipleCallback != null) {
            onResult(Result.failure(IllegalStateException("picker busy")))
            return
        }

        pendingMultipleCallback = onResult
        val launchResult = runCatching {
            multiplePickerLauncher.launch(PickVisualMediaRequest(mediaType))
        }
        launchResult.exceptionOrNull()?.let { error ->
            pendingMultipleCallback = null
            onResult(Result.failure(IllegalStateException(error.message?.trim()?.takeIf { it.isNotEmpty() } ?: "当前设备暂时无法打开媒体选择器。", error)))
        }
    }

    /**
     * A pending callback is discarded without being invoked.
     */
    fun dispose() {
        pendingCallback = null
        pendingMultipleCallback = null
        pickerLauncher.unregister()
        multiplePickerLauncher.unregister()
    }

    /**
     * Type detection runs before the copy, so an unsupported item throws before any cache file
     * exists. Without a display name, the temp file's name, such as pelvania-picked-123.png,
     * becomes fileName.
     */
    private fun buildPayload(uri: Uri): JSONObject {
        val displayName = readDisplayName(uri)
        val descriptor = resolveVisualMediaDescriptor(
            reportedMimeType = contentResolver.getType(uri),
            displayName = displayName,
            fallbackSegment = uri.lastPathSegment,
        )
        val cacheFile = copyUriToCache(
            uri = uri,
            mimeType = descriptor.mimeType,
            preferredExtension = descriptor.extension,
        )
        return buildMediaResultJson(
            kind = descriptor.kind,
            mimeType = descriptor.mimeType,
            fileName = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: cacheFile.name,
            localFilePath = cacheFile.absolutePath,
            ephemeralFile = true,
        )
    }

    private fun readDisplayName(uri: Uri): String? {
        return contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) {
                // Returning inside use still closes the cursor; no row or no cursor yields null.
                return null
            }
            cursor.getString(0)
        }
    }

    private fun copyUriToCache(
        uri: Uri,
        mimeType: String?,
        preferredExtension: String? = null,
    ): File {
        // For example, preferred "png" gives ".png", while "" with a type MimeTypeMap does not
        // know gives ".bin".
        val extension =
            preferredExtension
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { ".$it" }
                ?: MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { ".$it" }
                ?: ".bin"
        val directory = File(appContext.cacheDir, "picked-media").also { it.mkdirs() }
        // createTempFile adds a unique middle part, so repeated picks never overwrite each other.
        val target = File.createTempFile("pelvania-picked-", extension, directory)
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    copyMediaBytesWithLimit(input, output)
                }
            } ?: throw IllegalStateException("picker returned empty content")
            // A stream that opened but wrote nothing counts the same as one that could not be
            // opened.
            if (!target.exists() || target.length() <= 0L) {
                throw IllegalStateException("picker returned empty content")
            }
            return target
        } catch (error: Exception) {
            // The partial file is removed on any failure, including one from the limited copy,
            // before the error propagates to buildPayload's caller.
            target.delete()
            throw error
        }
    }

    companion object {
        /**
         * The most items a user can select in one multiple pick.
         */
        private const val MAX_MULTI_PICK_ITEMS = 9
    }
}
