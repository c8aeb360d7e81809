/*
 * Names the three reasons a co-reading result can be unavailable.
 */
package com.pelvania.mobile.chat

internal enum class CoReadingResultUnavailableReason {
  CONTENT_TAKEN_DOWN,
  RECORD_REMOVED,
  UNAVAILABLE
}
