/*
 * Saves a journal export into the shared gallery and returns the saved item's Uri. The bitmap
 * overload wraps the bitmap in a request, and the request overload switches to the IO dispatcher.
 * It then resolves the destination and display name, and chooses a MediaStore insert on Android Q
 * and later or a direct file write into a public directory on older versions. Before each step,
 * the coroutine must still be active and shouldProceed must return true. Once a row or file
 * exists, any later failure deletes it and rethrows.
 */
package com.pelvania.mobile.handbook.journal

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.text.removeSuffix

object JournalGallerySaver {
    suspend fun save(
        context: Context,
        bitmap: Bitmap,
        shouldProceed: () -> Boolean = { true },
    ): Uri {
        // Wraps the bitmap with JournalGallerySaveRequest.png and delegates to the request
        // overload, so it goes through the same checks and storage paths.
        return save(
            context = context,
            request = JournalGallerySaveRequest.png(bitmap),
            shouldProceed = shouldProceed,
        )
    }

    suspend fun save(
        context: Context,
        request: JournalGallerySaveRequest,
        shouldProceed: () -> Boolean = { true },
    ): Uri {
        return withContext(Dispatchers.IO) {
            // This check runs once before any work, so a cancelled save fails at once with
            // CancellationException, and one whose shouldProceed returns false fails at once with
            // IllegalStateException.
            currentCoroutineContext().ensureWriteAllowed(shouldProceed)
            // The application context, not the one passed in, is what the resolver and media
            // scanner receive below.
            val appContext = context.applicationContext
            val destination = request.mediaType.galleryDestination()
            val displayName = createJournalExportDisplayName(request.mediaType)
            // RELATIVE_PATH and IS_PENDING exist only from API 29, so this branch decides between
            // the MediaStore path and the legacy file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveWithMediaStore(
                    context = appContext,
                    request = request,
                    destination = destination,
                    displayName = displayName,
                    coroutineContext = currentCoroutineContext(),
                    shouldProceed = shouldProceed,
                )
            } else {
                saveWithLegacyStorage(
                    context = appContext,
                    request = request,
                    destination = destination,
                    displayName = displayName,
                    coroutineContext = currentCoroutineContext(),
                    shouldProceed = shouldProceed,
                )
            }
        }
    }

    /**
     * Throws CancellationException if this context's job is cancelled, and otherwise throws
     * IllegalStateException when shouldProceed returns false; the message says the journal page
     * was left.
     */
    private fun CoroutineContext.ensureWriteAllowed(shouldProceed: () -> Boolean) {
        ensureActive()
        check(shouldProceed()) { "手记页面已离开，取消相册保存。" }
    }

    /**
     * Inserts the row with IS_PENDING set to 1 so other apps don't see a half-written item,
     * streams the payload into it, then clears IS_PENDING to publish it.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun saveWithMediaStore(
        context: Context,
        request: JournalGallerySaveRequest,
        destination: JournalGallerySaveDestination,
        displayName: String,
        coroutineContext: CoroutineContext,
        shouldProceed: () -> Boolean,
    ): Uri {
        coroutineContext.ensureWriteAllowed(shouldProceed)
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, destination.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, destination.relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        coroutineContext.ensureWriteAllowed(shouldProceed)
        // insert returns null when the provider can't create the row, and that null becomes an
        // IllegalStateException.
        val uri = resolver.insert(destination.contentUri(), values)
            ?: error("无法创建相册媒体记录")
        try {
            coroutineContext.ensureWriteAllowed(shouldProceed)
            // A null stream and a false result from writeTo both abort, and the catch below then
            // deletes the row.
            resolver.openOutputStream(uri)?.use { output ->
                check(request.writeTo(output)) { "无法写入相册媒体" }
            } ?: error("无法打开相册媒体输出流")
            coroutineContext.ensureWriteAllowed(shouldProceed)
            // Clearing the values makes the update change only IS_PENDING, not the name or path
            // again.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            // update returns the number of rows changed, and zero means the item stayed pending,
            // so it counts as a failure.
            check(resolver.update(uri, values, null, null) > 0) { "无法完成相册媒体保存" }
            return uri
        } catch (throwable: Throwable) {
            // Errors from the delete are swallowed so that the original throwable, including a
            // cancellation, is what propagates.
            runCatching { resolver.delete(uri, null, null) }
            throw throwable
        }
    }

    /**
     * Writes into a Pelvania folder under the public directory and asks the media scanner to index
     * the file; it returns a file Uri rather than a content Uri.
     */
    @Suppress("DEPRECATION")
    private fun saveWithLegacyStorage(
        context: Context,
        request: JournalGallerySaveRequest,
        destination: JournalGallerySaveDestination,
        displayName: String,
        coroutineContext: CoroutineContext,
        shouldProceed: () -> Boolean,
    ): Uri {
        coroutineContext.ensureWriteAllowed(shouldProceed)
        check(Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { "外部存储不可用" }
        val targetDirectory = File(
            Environment.getExternalStoragePublicDirectory(destination.publicDirectory),
            "Pelvania",
        )
        // exists() is checked first because mkdirs() returns false for a directory that is already
        // there.
        check(targetDirectory.exists() || targetDirectory.mkdirs()) { "无法创建相册目录" }
        val targetFile = targetDirectory.nextAvailableFile(displayName, destination.extension)
        try {
            coroutineContext.ensureWriteAllowed(shouldProceed)
            FileOutputStream(targetFile).use { output -> check(request.writeTo(output)) { "无法写入相册媒体" } }
            coroutineContext.ensureWriteAllowed(shouldProceed)
            // scanFile has a null callback here, so this method returns without waiting for the
            // media scanner to index the file.
            MediaScannerConnection.scanFile(
                context,
                arrayOf(targetFile.absolutePath),
                arrayOf(destination.mimeType),
                null,
            )
            return Uri.fromFile(targetFile)
        } catch (throwable: Throwable) {
            // Deletes the file after any failure, even one that happens after the bytes were fully
            // written, such as a late cancellation.
            targetFile.delete()
            throw throwable
        }
    }

    /**
     * Returns displayName itself if it is free; otherwise it strips ".extension" and tries base-2,
     * base-3 and so on. For example, if entry.png and entry-2.png exist, it returns entry-3.png. A
     * name without the suffix gets the extension appended to the whole name.
     */
    private fun File.nextAvailableFile(displayName: String, extension: String): File {
        val first = File(this, displayName)
        if (!first.exists()) return first
        val base = displayName.removeSuffix(".$extension")
        var index = 2
        var candidate = File(this, "$base-$index.$extension")
        while (candidate.exists()) {
            index += 1
            candidate = File(this, "$base-$index.$extension")
        }
        return candidate
    }

    /**
     * Maps the destination's collection to the images or video table on the primary external
     * volume.
     */
    private fun JournalGallerySaveDestination.contentUri(): Uri {
        return when (collection) {
            JournalGalleryCollection.IMAGES -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            JournalGalleryCollection.VIDEOS -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
    }
}
