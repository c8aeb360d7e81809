/*
 * Replaces the world cover image and returns its new URL. The file is read on the IO dispatcher,
 * and an upload intent is created for its size and type. The bytes go to the intent's URL with its
 * headers, the intent is completed, and then world settings take the intent's media key.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun WorldFeedRepository.updateCoverImage(
    snapshot: NativeAuthSessionSnapshot,
    localFilePath: String,
    fileName: String?,
    mimeType: String,
): String {
    // Blank, missing or directory paths fail this check.
    val file = File(localFilePath.trim())
    require(file.isFile) { "选中的背景图片暂时不可用。" }
    val coverBytes = withContext(Dispatchers.IO) { file.readBytes() }
    require(coverBytes.isNotEmpty()) { "选中的背景图片暂时不可用。" }

    // The caller's name is used first, then the file's own name; the result is null when both are
    // blank.
    val normalizedFileName = fileName?.trim()?.takeIf { it.isNotEmpty() }
        ?: file.name.trim().takeIf { it.isNotEmpty() }
    val resolvedMimeType = resolveWorldCoverMimeType(mimeType, normalizedFileName)
    // Outside personal mode, a failed or blank current-space lookup leaves spaceId null instead of
    // aborting.
    val permissionSpaceId = if (personalMode) {
        null
    } else {
        runCatching { apiClient.getCurrentSpace(snapshot).id.trim() }
            .getOrNull()
            ?.takeIf { it.isNotEmpty() }
    }
    val uploadIntent = createWorldUploadIntent(
        session = snapshot,
        mediaKind = WorldMediaKind.IMAGE,
        mimeType = resolvedMimeType,
        fileName = normalizedFileName,
        sizeBytes = coverBytes.size.toLong(),
        spaceId = permissionSpaceId,
    )
    uploadMediaBytesCall(
        uploadIntent.uploadUrl,
        coverBytes,
        uploadIntent.requiredHeaders,
        resolvedMimeType,
    )
    completeWorldUploadIntent(
        session = snapshot,
        mediaKey = uploadIntent.mediaKey,
    )

    val response = apiClient.putAuthorizedJson(
        session = snapshot,
        path = "/world/settings",
        body = buildWorldCoverUpdateRequestBody(
            mediaKey = uploadIntent.mediaKey,
            mimeType = resolvedMimeType,
            fileName = normalizedFileName,
        ),
    )
    // A missing cover URL is returned as an empty string.
    return parseWorldSettingsEnvelope(response).coverImageUrl.orEmpty()
}
