/*
 * Names the co-reading session categories, each paired with a lowercase string rawValue.
 */
package com.pelvania.mobile.chat

internal enum class CoReadingSessionCategory(
  val rawValue: String
) {
  SELF_READ("self_read"),
  READ_TO_PARTNER("read_to_partner"),
  TOGETHER_READ("together_read"),
  UNKNOWN("unknown")
}
