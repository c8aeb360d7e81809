/*
 * Immutable value of optional media fields, each defaulting to null, so callers set only the ones
 * they parsed.
 */
package com.pelvania.mobile.chat

data class ChatParsedMediaRef(
  val mediaKey: String? = null,
  val mimeType: String? = null,
  val signedUrl: String? = null,
  val durationMs: Int? = null,
  val source: String? = null
)
