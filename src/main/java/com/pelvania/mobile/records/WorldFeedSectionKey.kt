/*
 * Key function that ignores the index and returns the section's own key.
 */
package com.pelvania.mobile.records

internal object WorldFeedSectionKey : Function2<Int, WorldTimelineSection, Any> {
    override fun invoke(index: Int, section: WorldTimelineSection): Any = section.key
}
