/*
 * Describes one co-reading record. It can be opened only while its availability is AVAILABLE, and
 * played only when it can be opened and also has a non-blank audioUrl. A null or blank audioUrl
 * therefore keeps canPlay false even for an available record.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingRecord(
    val id: String,
    val title: String,
    val overview: String,
    val author: String,
    val category: CoReadingRecordCategory,
    val categoryLabelOverride: String? = null,
    val audioUrl: String? = null,
    val durationMs: Long? = null,
    val occurredAt: String,
    val participants: List<CoReadingRecordParticipant> = emptyList(),
    val transcript: List<CoReadingRecordLine> = emptyList(),
    val availability: CoReadingRecordAvailability = CoReadingRecordAvailability.AVAILABLE,
    val reader: CoReadingRecordParticipant? = null,
    val recipient: CoReadingRecordParticipant? = null,
    val speed: Float = 1f
) {
    val canOpen: Boolean
        get() = availability == CoReadingRecordAvailability.AVAILABLE

    val canPlay: Boolean
        get() = canOpen && !audioUrl.isNullOrBlank()
}
