/*
 * Copies, reads or Base64-decodes media under a byte cap, which defaults to 64 MiB. Over-limit
 * input throws IllegalArgumentException, and so does empty content when reading or decoding.
 */
package com.pelvania.mobile.media

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64

const val MAX_LOCAL_MEDIA_BYTES: Long = 64L * 1024L * 1024L

fun copyMediaBytesWithLimit(
    input: InputStream,
    output: OutputStream,
    maxBytes: Long = MAX_LOCAL_MEDIA_BYTES,
): Long {
    require(maxBytes > 0) { "maxBytes must be positive" }
    val buffer = ByteArray(16 * 1024)
    var totalBytes = 0L
    while (true) {
        val bytesRead = input.read(buffer)
        if (bytesRead < 0) break
        totalBytes += bytesRead
        // Checked before writing, so output never receives the chunk that crosses the limit,
        // though earlier chunks stay written.
        if (totalBytes > maxBytes) {
            throw IllegalArgumentException("选择的媒体不能超过 64 MB。")
        }
        output.write(buffer, 0, bytesRead)
    }
    return totalBytes
}

fun readMediaBytesWithLimit(
    input: InputStream,
    maxBytes: Long = MAX_LOCAL_MEDIA_BYTES,
): ByteArray {
    val output = ByteArrayOutputStream(16 * 1024)
    copyMediaBytesWithLimit(input, output, maxBytes)
    // An empty stream copies zero bytes and is rejected here.
    require(output.size() > 0) { "媒体内容为空。" }
    return output.toByteArray()
}

fun decodeBase64MediaBytesWithLimit(
    encoded: String,
    maxBytes: Long = MAX_LOCAL_MEDIA_BYTES,
): ByteArray {
    require(maxBytes > 0) { "maxBytes must be positive" }
    // Base64 needs ceil(maxBytes/3)*4 characters; for 64 MiB that is 89478488, so longer strings
    // fail before decoding.
    val maxEncodedLength = ((maxBytes + 2L) / 3L) * 4L
    if (encoded.length > maxEncodedLength) {
        throw IllegalArgumentException("选择的媒体不能超过 64 MB。")
    }
    val bytes = Base64.getDecoder().decode(encoded)
    require(bytes.isNotEmpty()) { "媒体内容为空。" }
    // Still needed because the length bound rounds up: with maxBytes 4 the bound is 8 characters,
    // which can decode to 6 bytes.
    if (bytes.size > maxBytes) {
        throw IllegalArgumentException("选择的媒体不能超过 64 MB。")
    }
    return bytes
}
