/*
 * Gives a co-reading state one of four tone values.
 */
package com.pelvania.mobile.chat

internal enum class CoReadingStateTone {
  NEUTRAL,
  ACTIVE,
  PREVIEW,
  WARNING
}
