/*
 * Wraps a gallery save as a deferred writer that runs against an OutputStream the caller opens.
 * One factory compresses a bitmap to PNG; the other copies an encoded file in 8192-byte chunks.
 * writeTo returns the writer's success flag.
 */
package com.pelvania.mobile.handbook.journal

import android.graphics.Bitmap
import java.io.File
import java.io.OutputStream

/**
 * 相册保存请求。磁盘文件分块写出，不会一次性读入内存。
 */
class JournalGallerySaveRequest private constructor(
    val mediaType: JournalExportMediaType,
    private val writer: (OutputStream) -> Boolean,
) {
    fun writeTo(output: OutputStream): Boolean = writer(output)

    companion object {
        fun png(bitmap: Bitmap): JournalGallerySaveRequest =
            JournalGallerySaveRequest(JournalExportMediaType.PNG_IMAGE) { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }

        fun encodedFile(
            mediaType: JournalExportMediaType,
            file: File,
            shouldProceed: () -> Boolean = { true },
        ): JournalGallerySaveRequest = JournalGallerySaveRequest(mediaType) { output ->
            file.inputStream().use { input ->
                val buffer = ByteArray(OUTPUT_COPY_BUFFER_SIZE)
                while (true) {
                    // shouldProceed is checked before every read, so a cancelled save throws
                    // IllegalStateException partway through the copy instead of finishing.
                    check(shouldProceed()) { SAVE_CANCELLED_BECAUSE_LEFT_MESSAGE }
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                // This last check after end of stream makes a cancellation during the final write
                // fail instead of returning true.
                check(shouldProceed()) { SAVE_CANCELLED_BECAUSE_LEFT_MESSAGE }
                true
            }
        }
    }
}

private const val OUTPUT_COPY_BUFFER_SIZE = 8192

private const val SAVE_CANCELLED_BECAUSE_LEFT_MESSAGE = "手记页面已离开，取消相册保存。"
