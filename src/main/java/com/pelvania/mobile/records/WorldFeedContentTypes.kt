package com.pelvania.mobile.records

/**
 * Gives every section the same content type, so item slots can be reused across any sections.
 */
class WorldFeedContentTypes(private val items: List<WorldTimelineSection>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        // Every day section shares one content type; the lookup still checks the index.
        items[index]
        return "world-timeline-day-section"
    }
}
