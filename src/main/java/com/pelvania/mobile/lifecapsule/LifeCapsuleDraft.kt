/*
 * Immutable capture draft: two-second clip, no segment, video URI, target date or time until set.
 */
package com.pelvania.mobile.lifecapsule

import java.time.LocalDate

data class LifeCapsuleDraft(
  val durationSeconds: Int = 2,
  val caption: String = "",
  val locationLabel: String = "上海",
  val tone: String = "rose",
  val hasCapturedSegment: Boolean = false,
  val videoUriString: String? = null,
  val captureTargetDate: LocalDate? = null,
  val captureTargetTimeLabel: String? = null,
)
