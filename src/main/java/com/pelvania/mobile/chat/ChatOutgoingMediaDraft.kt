/*
 * Turns a media picker's JSON payload into an in-memory outgoing image or video attachment. The
 * bytes come either from a local file or from a base64 data URL, and the media helpers read them
 * with limits. The checks written here fail with IllegalArgumentException through require.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.media.decodeBase64MediaBytesWithLimit
import com.pelvania.mobile.media.readMediaBytesWithLimit
import java.io.File
import org.json.JSONObject

data class ChatOutgoingMediaDraft(
    val kind: String,
    val mimeType: String,
    val bytes: ByteArray,
    val fileName: String? = null,
    val durationMs: Int? = null,
    val source: String? = null,
) {
    companion object {
        /**
         * Converts the org.json object back to text so that both entry points go through the same
         * SimpleJsonObject parsing.
         */
        fun fromPickerPayload(payload: JSONObject, sourceOverride: String? = null): ChatOutgoingMediaDraft =
            fromPickerPayloadJson(payload.toString(), sourceOverride)

        fun fromPickerPayloadJson(payloadJson: String, sourceOverride: String? = null): ChatOutgoingMediaDraft {
            val payload = SimpleJsonObject.parse(payloadJson)
            // Kind is trimmed and lowercased, so "Image" is accepted.
            val kind = payload.string("kind").orEmpty().trim().lowercase()
            require(kind == "image" || kind == "video") { "Only image or video attachments are supported." }
            val mimeType = payload.string("mimeType").orEmpty().trim()
            require(mimeType.isNotEmpty()) { "Attachment mime type is required." }
            // A non-blank localFilePath wins. If it names a missing file, the call fails rather
            // than falling back to dataUrl.
            val bytes = payload.string("localFilePath")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { filePath ->
                    val file = File(filePath)
                    require(file.exists() && file.isFile) { "Attachment file is unavailable on this device." }
                    try {
                        val size = file.length()
                        // Rejects empty files as well as files larger than 64 MiB (67108864
                        // bytes), before any bytes are read.
                        require(size in 1L..64L * 1024 * 1024) { "选择的媒体不能超过 64 MB。" }
                        file.inputStream().use(::readMediaBytesWithLimit)
                    } finally {
                        // Ephemeral files are deleted whether the read succeeds or fails,
                        // including a failed size check. Any error from the delete is ignored.
                        if (payload.boolean("ephemeralFile")) {
                            runCatching { file.delete() }
                        }
                    }
                } ?: run {
                    val dataUrl = payload.string("dataUrl").orEmpty().trim()
                    require(dataUrl.startsWith("data:", ignoreCase = true)) { "Attachment payload is missing a data URL." }
                    val marker = ";base64,"
                    val markerIndex = dataUrl.indexOf(marker)
                    require(markerIndex >= 0) { "Attachment payload must be base64 encoded." }
                    // Everything after the first ;base64, is taken as the payload, so
                    // data:image/png;base64,abcd yields abcd. The media type inside the URL is not
                    // compared with mimeType.
                    val base64 = dataUrl.substring(markerIndex + marker.length).trim()
                    require(base64.isNotEmpty()) { "Attachment payload is empty." }
                    decodeBase64MediaBytesWithLimit(base64)
                }
            return ChatOutgoingMediaDraft(
                kind = kind,
                mimeType = mimeType,
                bytes = bytes,
                fileName = payload.string("fileName")?.trim()?.ifEmpty { null },
                durationMs = payload.long("durationMs", -1L).takeIf { it >= 0L }?.toInt(),
                source = sourceOverride?.trim()?.ifEmpty { null },
            )
        }
    }
}
