/*
 * Immutable value carrying an endpoint id, a status and a handled-at string, all required.
 */
package com.pelvania.mobile.chat

data class ChatReadReceipt(
  val endpointId: String,
  val status: String,
  val handledAt: String
)
