package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The editor's own copies of picked media, under files/journal-media: a page keeps its media after
 * the picker's read grant ends, and a copy is named by file URI so the sync reads it like any other.
 */
private fun journalMediaDirectory(context: Context) = File(context.filesDir, "journal-media")

internal suspend fun persistJournalMediaLocally(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // The extension keeps the copy's type readable once the provider is gone.
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
        ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }
        ?: "bin"
    val target = File(journalMediaDirectory(context).apply { mkdirs() }, "${UUID.randomUUID()}.$extension")
    context.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
        ?: throw FileNotFoundException(uri.toString())
    Uri.fromFile(target).toString()
}

internal fun resolveJournalMimeType(context: Context, uri: Uri): String? = resolveJournalMimeTypeFromHints(
    directMimeType = context.contentResolver.getType(uri),
    extensionMimeType = inferJournalMimeType(uri.lastPathSegment),
    probedKind = null,
)

/** The media's own pixel size; 0×0 when it can't be read (the placement then takes its defaults). */
internal suspend fun readJournalMediaDimensions(context: Context, uri: Uri, isVideo: Boolean): JournalMediaPlacementSize =
    withContext(Dispatchers.IO) {
        runCatching {
            if (isVideo) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(context, uri)
                    JournalMediaPlacementSize(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toFloatOrNull() ?: 0f,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toFloatOrNull() ?: 0f,
                    )
                } finally {
                    retriever.release()
                }
            } else {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                JournalMediaPlacementSize(bounds.outWidth.coerceAtLeast(0).toFloat(), bounds.outHeight.coerceAtLeast(0).toFloat())
            }
        }.getOrDefault(JournalMediaPlacementSize(0f, 0f))
    }

internal fun discardUncommittedJournalMedia(context: Context, mediaPath: String?) {
    val name = mediaPath?.let { Uri.parse(it).lastPathSegment } ?: return
    File(journalMediaDirectory(context), name).delete()
}
