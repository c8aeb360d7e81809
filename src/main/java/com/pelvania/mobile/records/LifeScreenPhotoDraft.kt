/*
 * Holds one image ready for upload with its prompt and upload metadata, and builds one from a
 * picker JSON payload by reusing the chat media parser.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.chat.ChatOutgoingMediaDraft
import org.json.JSONObject

data class LifeScreenPhotoDraft(
    val promptType: String,
    val uploadSource: String,
    val mimeType: String,
    val bytes: ByteArray,
    val fileName: String? = null,
    val idempotencyKey: String? = null,
    val productDate: String? = null,
    val promptSnapshotId: String? = null
) {
    companion object {
        fun fromPickerPayload(payload: JSONObject, sourceOverride: String): LifeScreenPhotoDraft {
            val draft = ChatOutgoingMediaDraft.fromPickerPayload(payload, sourceOverride)
            // require throws IllegalArgumentException here, so any non-image picker payload fails
            // instead of becoming a draft.
            require(draft.kind == "image") { "Only image uploads are supported for 瞬间." }
            // The prompt type starts empty and the key, date and snapshot fields stay null for the
            // caller to fill. A blank source such as "  " falls back to "album", while " camera "
            // becomes "camera".
            return LifeScreenPhotoDraft(
                promptType = "",
                uploadSource = sourceOverride.trim().ifEmpty { "album" },
                mimeType = draft.mimeType,
                bytes = draft.bytes,
                fileName = draft.fileName
            )
        }
    }
}
