/*
 * Keeps pending attachment bytes as files under one root directory and returns absolute paths that
 * later calls use to read or delete them. save names each file from the sanitized client message
 * id plus a generated id. It takes the extension from the file name, or else maps it from the MIME
 * type. readBytes throws when the path is not a regular file, while delete and clear skip missing
 * paths. clear leaves subdirectories in place. fromContext roots the store in the app's private
 * files directory.
 */
package com.pelvania.mobile.chat

import android.content.Context
import java.io.File
import java.util.UUID

class ChatPendingMediaStore(
  private val rootDirectory: File,
  private val idFactory: () -> String = { UUID.randomUUID().toString() }
) {
  // Blank id or MIME type or empty bytes throw IllegalArgumentException before anything touches
  // disk.
  fun save(clientMessageId: String, mimeType: String, fileName: String?, bytes: ByteArray): String {
    val normalizedClientId = clientMessageId.trim()
    require(normalizedClientId.isNotEmpty()) { "clientMessageId is required" }
    require(mimeType.trim().isNotEmpty()) { "mimeType is required" }
    require(bytes.isNotEmpty()) { "bytes are required" }

    // Creates the root on demand so a fresh or cleared store still works. The result is not
    // checked, so a failure surfaces in writeBytes.
    rootDirectory.mkdirs()
    val extension = inferExtension(fileName, mimeType)
    val suffix = if (extension.isEmpty()) "" else ".$extension"
    // Example: id "a b", generated "x/1" and name "clip.M4A" give "a-b-x-1.m4a". The generated
    // part keeps two saves for the same message apart.
    val file = File(
      rootDirectory,
      "${sanitizeFileComponent(normalizedClientId)}-${sanitizeFileComponent(idFactory())}$suffix"
    )
    file.writeBytes(bytes)
    return file.absolutePath
  }

  fun readBytes(path: String): ByteArray {
    val file = File(path.trim())
    require(file.isFile) { "Attachment file is unavailable on this device." }
    return file.readBytes()
  }

  fun delete(path: String) {
    val normalizedPath = path.trim()
    if (normalizedPath.isEmpty()) {
      return
    }
    val file = File(normalizedPath)
    if (file.exists()) {
      file.delete()
    }
  }

  fun clear() {
    if (!rootDirectory.exists()) {
      return
    }
    // listFiles gives null on an I/O error, and that case deletes nothing.
    rootDirectory.listFiles()?.forEach { file ->
      if (file.isFile) {
        file.delete()
      }
    }
  }

  // A name with no dot or a trailing dot yields an empty extension and falls through to the MIME
  // map. Unknown types become "bin".
  private fun inferExtension(fileName: String?, mimeType: String): String {
    val extensionFromName = fileName
      ?.trim()
      ?.substringAfterLast('.', "")
      ?.trim()
      ?.lowercase()
      .orEmpty()
    if (extensionFromName.isNotEmpty()) {
      return extensionFromName
    }

    return when (mimeType.trim().lowercase()) {
      "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
      "audio/aac" -> "aac"
      "video/mp4" -> "mp4"
      "video/quicktime" -> "mov"
      "video/x-m4v" -> "m4v"
      "video/3gpp" -> "3gp"
      "video/webm" -> "webm"
      "image/jpeg", "image/jpg" -> "jpg"
      "image/png" -> "png"
      "image/webp" -> "webp"
      else -> "bin"
    }
  }

  private fun sanitizeFileComponent(value: String): String {
    // Every char that is not a letter or digit, including dots and path separators, becomes '-',
    // so a component cannot add path segments.
    return value.map { char -> if (char.isLetterOrDigit()) char else '-' }.joinToString("")
  }

  companion object {
    fun fromContext(context: Context): ChatPendingMediaStore {
      return ChatPendingMediaStore(
        File(context.applicationContext.filesDir, "pending-chat-media")
      )
    }
  }
}
