package com.pelvania.mobile.coreadingrecords

import com.pelvania.mobile.auth.NativeAuthApiException

private fun isMissingDeepLinkError(error: Throwable): Boolean =
  error is NativeAuthApiException && error.statusCode == 404

internal fun buildCoReadingRecordsTabs(records: List<CoReadingRecord>): List<CoReadingRecordsTabModel> =
  buildCoReadingRecordsTabs(records, emptyMap())

internal fun buildCoReadingRecordsTabs(
  records: List<CoReadingRecord>,
  categoryLabels: Map<CoReadingRecordsCategoryFilter, String>,
  otherUserGender: CoReadingRecordGender? = null,
): List<CoReadingRecordsTabModel> {
  // An UNKNOWN argument counts as absent. The first known gender among the records is used
  // instead, or null if there is none.
  val resolvedOtherUserGender =
    otherUserGender.takeUnless { it == CoReadingRecordGender.UNKNOWN } ?: records.asSequence()
      .map(CoReadingRecord::getOtherUserGender)
      .firstOrNull { it != CoReadingRecordGender.UNKNOWN }

  // ALL counts every record, including any whose category matches none of the other tabs.
  return listOf(
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.ALL,
      label = labelFor(categoryLabels, resolvedOtherUserGender, CoReadingRecordsCategoryFilter.ALL),
      count = records.size,
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.TOGETHER_READ,
      label = labelFor(categoryLabels, resolvedOtherUserGender, CoReadingRecordsCategoryFilter.TWO_PERSON),
      count = records.count { it.category == CoReadingRecordCategory.TOGETHER_READ },
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.READ_FROM_PARTNER,
      label =
        labelFor(
          categoryLabels,
          resolvedOtherUserGender,
          CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME,
        ),
      count = records.count { it.category == CoReadingRecordCategory.READ_FROM_PARTNER },
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.READ_TO_PARTNER,
      label =
        labelFor(
          categoryLabels,
          resolvedOtherUserGender,
          CoReadingRecordsCategoryFilter.READ_FOR_PARTNER,
        ),
      count = records.count { it.category == CoReadingRecordCategory.READ_TO_PARTNER },
    ),
    CoReadingRecordsTabModel(
      tab = CoReadingRecordsTab.SELF_READ,
      label = labelFor(categoryLabels, resolvedOtherUserGender, CoReadingRecordsCategoryFilter.READ_FOR_SELF),
      count = records.count { it.category == CoReadingRecordCategory.SELF_READ },
    ),
  )
}

private fun labelFor(
  labels: Map<CoReadingRecordsCategoryFilter, String>,
  otherUserGender: CoReadingRecordGender?,
  categoryFilter: CoReadingRecordsCategoryFilter,
): String {
  val explicitLabel = labels[categoryFilter]?.trim()?.takeIf { it.isNotEmpty() }
  val defaultLabel =
    when (categoryFilter) {
      CoReadingRecordsCategoryFilter.ALL -> "全部"
      CoReadingRecordsCategoryFilter.TWO_PERSON -> CoReadingRecordCategory.TOGETHER_READ.defaultLabel
      CoReadingRecordsCategoryFilter.READ_FOR_PARTNER ->
        CoReadingRecordCategory.READ_TO_PARTNER.defaultLabel
      CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME ->
        CoReadingRecordCategory.READ_FROM_PARTNER.defaultLabel
      CoReadingRecordsCategoryFilter.READ_FOR_SELF -> CoReadingRecordCategory.SELF_READ.defaultLabel
    }
  // Labels using the neutral "ta" pronoun are replaced by a gendered variant when one is known.
  if (explicitLabel != null && !explicitLabel.contains("ta", ignoreCase = true)) {
    return explicitLabel
  }
  return directionalLabel(otherUserGender, categoryFilter, explicitLabel ?: defaultLabel) ?: explicitLabel ?: defaultLabel
}

private fun directionalLabel(
  otherUserGender: CoReadingRecordGender?,
  categoryFilter: CoReadingRecordsCategoryFilter,
  fallback: String,
): String? {
  // Null means "keep the current label" for a known gender without a directional form. Unknown or
  // absent gender returns the fallback unchanged.
  return when (otherUserGender) {
    CoReadingRecordGender.MALE ->
      when (categoryFilter) {
        CoReadingRecordsCategoryFilter.READ_FOR_PARTNER -> "读给他"
        CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME -> "他读给我"
        else -> null
      }
    CoReadingRecordGender.FEMALE ->
      when (categoryFilter) {
        CoReadingRecordsCategoryFilter.READ_FOR_PARTNER -> "读给她"
        CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME -> "她读给我"
        else -> null
      }
    CoReadingRecordGender.UNKNOWN -> fallback
    null -> fallback
  }
}

private fun CoReadingRecordsTab.toCategoryFilter(): CoReadingRecordsCategoryFilter =
  when (this) {
    CoReadingRecordsTab.ALL -> CoReadingRecordsCategoryFilter.ALL
    CoReadingRecordsTab.TOGETHER_READ -> CoReadingRecordsCategoryFilter.TWO_PERSON
    CoReadingRecordsTab.READ_TO_PARTNER -> CoReadingRecordsCategoryFilter.READ_FOR_PARTNER
    CoReadingRecordsTab.READ_FROM_PARTNER -> CoReadingRecordsCategoryFilter.PARTNER_READ_FOR_ME
    CoReadingRecordsTab.SELF_READ -> CoReadingRecordsCategoryFilter.READ_FOR_SELF
  }

fun resolveCoReadingTranscriptLineIndex(
  lines: List<CoReadingRecordLine>,
  positionMs: Long,
  durationMs: Long,
): Int {
  if (lines.isEmpty() || durationMs <= 0) {
    return -1
  }

  // Lines must each have 0 <= start < end <= durationMs and must not overlap, or no line is ever
  // active. The second check runs only when the first passes, so requireNotNull cannot fail.
  val hasValidTiming =
    lines.all { line ->
      val startMs = line.startMs
      val endMs = line.endMs
      startMs != null && endMs != null && startMs >= 0 && endMs > startMs && endMs <= durationMs
    } && lines.zipWithNext().all { (line, nextLine) -> requireNotNull(nextLine.startMs) >= requireNotNull(line.endMs) }
  if (!hasValidTiming) {
    return -1
  }

  val normalizedPositionMs = positionMs.coerceAtLeast(0)
  val activeIndex = lines.indexOfLast { line -> line.startMs?.let { it <= normalizedPositionMs } == true }
  if (activeIndex < 0) {
    return -1
  }

  // A position in a gap between lines gives -1. With lines [0,1000] and [1500,3000], 1200 gives
  // -1, 1000 gives 0 because the end is inclusive, and 1500 gives 1.
  return if (normalizedPositionMs > requireNotNull(lines[activeIndex].endMs)) -1 else activeIndex
}

fun resolveCoReadingDetailParticipants(
  record: CoReadingRecord,
  viewerAccountId: String? = null,
): List<CoReadingRecordParticipant> {
  val maxParticipantCount = if (record.category == CoReadingRecordCategory.TOGETHER_READ) 2 else 1
  val normalizedViewerAccountId = viewerAccountId?.trim().orEmpty()
  val candidates = record.participants + listOfNotNull(record.reader, record.recipient)
  val uniqueCandidates =
    candidates
      .filterNot { candidate ->
        candidate.displayName.isBlank() && candidate.avatarUrl.isNullOrBlank()
      }.distinctBy { candidate ->
        candidate.accountId.trim().takeIf { it.isNotEmpty() } ?: candidate.displayName.trim().lowercase()
      }
  // For single-reader categories a non-null reader wins outright, even if blank or absent from
  // participants.
  if (record.category != CoReadingRecordCategory.TOGETHER_READ && record.reader != null) {
    return listOf(record.reader)
  }
  // The sort is stable, so only the viewer moves to the front. Others keep the order participants,
  // reader, recipient.
  return uniqueCandidates
    .sortedBy { candidate ->
      when {
        normalizedViewerAccountId.isNotEmpty() && candidate.accountId.trim() == normalizedViewerAccountId -> 0
        else -> 1
      }
    }.take(maxParticipantCount)
}
