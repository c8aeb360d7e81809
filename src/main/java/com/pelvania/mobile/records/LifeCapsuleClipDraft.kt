/*
 * Turns a picker JSON payload into a video upload draft, taking mime type, bytes and file name
 * from the chat media parser and rejecting other kinds.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.chat.ChatOutgoingMediaDraft
import org.json.JSONObject

data class LifeCapsuleClipDraft(
  val mimeType: String,
  val bytes: ByteArray,
  val durationMs: Int = 2000,
  val slotHour: Int,
  val source: String = "manual",
  val fileName: String? = null,
  val idempotencyKey: String? = null,
) {
  companion object {
    fun fromPickerPayload(
      payload: JSONObject,
      slotHour: Int,
      source: String = "manual",
      durationMs: Int = 2000,
    ): LifeCapsuleClipDraft {
      val draft = ChatOutgoingMediaDraft.fromPickerPayload(payload, "camera")
      // require throws IllegalArgumentException when the parsed kind isn't video.
      require(draft.kind == "video") {
        "Only video uploads are supported for 同拍."
      }
      // A source of "  " trims to empty and becomes "manual"; idempotencyKey stays null.
      return LifeCapsuleClipDraft(
        mimeType = draft.mimeType,
        bytes = draft.bytes,
        durationMs = durationMs,
        slotHour = slotHour,
        source = source.trim().ifEmpty { "manual" },
        fileName = draft.fileName,
      )
    }
  }
}
