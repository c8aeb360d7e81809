/*
 * Builds the JSON payload that the picker returns and decides whether a picked item is an image or
 * a video, along with its MIME type and extension. resolveVisualMediaDescriptor trusts a reported
 * image/ or video/ type first. Otherwise it guesses from the file name through
 * descriptorForExtension and throws for anything it cannot place.
 */
@file:JvmName("MediaPickerLauncherKt")

package com.pelvania.mobile.media

import android.webkit.MimeTypeMap
import org.json.JSONObject

/**
 * Optional keys appear only with a value: blank or null strings are omitted, ephemeralFile only
 * when true, and durationMs only when zero or more, so durationMs -1 is left out.
 */
internal fun buildMediaResultJson(
    kind: String,
    mimeType: String,
    dataUrl: String? = null,
    fileName: String? = null,
    localFilePath: String? = null,
    ephemeralFile: Boolean = false,
    durationMs: Int? = null,
): JSONObject {
    return JSONObject()
        .put("kind", kind)
        .put("mimeType", mimeType)
        .apply {
            if (!dataUrl.isNullOrBlank()) {
                put("dataUrl", dataUrl)
            }
            if (!fileName.isNullOrBlank()) {
                put("fileName", fileName)
            }
            if (!localFilePath.isNullOrBlank()) {
                put("localFilePath", localFilePath)
            }
            if (ephemeralFile) {
                put("ephemeralFile", true)
            }
            if (durationMs != null && durationMs >= 0) {
                put("durationMs", durationMs)
            }
        }
}

/**
 * For example, a reported "IMAGE/PNG " gives image, image/png, png; a null type with display name
 * "clip.MOV" falls through to the name and gives video/quicktime.
 */
internal fun resolveVisualMediaDescriptor(
    reportedMimeType: String?,
    displayName: String?,
    fallbackSegment: String?,
): VisualMediaDescriptor {
    // A null type becomes empty, matches neither prefix and sends the item to the name-based path.
    val normalizedMimeType = reportedMimeType?.trim()?.lowercase().orEmpty()
    when {
        normalizedMimeType.startsWith("image/") ->
            return VisualMediaDescriptor(
                kind = "image",
                mimeType = normalizedMimeType,
                extension = inferExtensionFromMimeType(normalizedMimeType) ?: "jpg",
            )
        // A video type with no extension found here gets an empty one, which copyUriToCache treats
        // as absent.
        normalizedMimeType.startsWith("video/") ->
            return VisualMediaDescriptor(
                kind = "video",
                mimeType = normalizedMimeType,
                extension = inferExtensionFromMimeType(normalizedMimeType).orEmpty(),
            )
    }

    // The display name is tried before the URI's last path segment.
    val extension =
        inferExtensionFromName(displayName)
            ?: inferExtensionFromName(fallbackSegment)
            ?: throw IllegalStateException("Only image or video attachments are supported.")
    // An extension outside the list below, such as "txt", fails with the same error as no
    // extension.
    return descriptorForExtension(extension)
        ?: throw IllegalStateException("Only image or video attachments are supported.")
}

/**
 * The descriptor keeps the spelling it was given, so "jpeg" stays "jpeg" with MIME image/jpeg.
 */
private fun descriptorForExtension(extension: String): VisualMediaDescriptor? {
    return when (extension) {
        "bmp" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "image/bmp",
                extension = extension,
            )
        "gif" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "image/gif",
                extension = extension,
            )
        "heic" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "image/heic",
                extension = extension,
            )
        "heif" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "image/heif",
                extension = extension,
            )
        "jpg", "jpeg" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "image/jpeg",
                extension = extension,
            )
        "png" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "image/png",
                extension = extension,
            )
        "webp" ->
            VisualMediaDescriptor(
                kind = "image",
                mimeType = "",
                extension = extension,
            )
        "3gp" ->
            VisualMediaDescriptor(
                kind = "video",
                mimeType = "video/3gpp",
                extension = extension,
            )
        "m4v" ->
            VisualMediaDescriptor(
                kind = "video",
                mimeType = "video/x-m4v",
                extension = extension,
            )
        "mov" ->
            VisualMediaDescriptor(
                kind = "video",
                mimeType = "video/quicktime",
                extension = extension,
            )
        "mp4" ->
            VisualMediaDescriptor(
                kind = "video",
                mimeType = "video/mp4",
                extension = extension,
            )
        "webm" ->
            VisualMediaDescriptor(
                kind = "video",
                mimeType = "",
                extension = extension,
            )
        else -> null
    }
}

/**
 * An empty result from the list is returned as is, not as null, so callers' ?: defaults do not
 * replace it; other types go to MimeTypeMap, where a blank lookup becomes null.
 */
private fun inferExtensionFromMimeType(mimeType: String): String? {
    return when (mimeType.trim().lowercase()) {
        "image/bmp" -> "bmp"
        "image/gif" -> "gif"
        "image/heic" -> "heic"
        "image/heif" -> "heif"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> ""
        "video/3gpp" -> ""
        "video/quicktime" -> ""
        "video/x-m4v" -> ""
        "video/mp4" -> ""
        "video/webm" -> ""
        else ->
            MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotEmpty() }
    }
}

/**
 * Both separator kinds are stripped and only the last dot counts, so "dir\photo.tar.GZ" gives
 * "gz"; a name with no dot gives null.
 */
private fun inferExtensionFromName(rawName: String?): String? {
    val name = rawName?.trim()?.substringAfterLast('/')?.substringAfterLast('\\').orEmpty()
    if (name.isEmpty()) {
        return null
    }
    val extension = name.substringAfterLast('.', missingDelimiterValue = "").trim().lowercase()
    return extension.takeIf { it.isNotEmpty() }
}
