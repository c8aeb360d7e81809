/*
 * File-private enum naming three stages of a co-reading timeline card.
 */
package com.pelvania.mobile.chat

private enum class CoReadingTimelineCardStage {
  PREVIEW,
  RECORDING,
  COMPLETED
}
