/*
 * Gives each index a key by passing it and its section to the key function.
 */
package com.pelvania.mobile.records

class WorldFeedItemKeys(
    private val key: Function2<Int, WorldTimelineSection, Any>,
    private val items: List<WorldTimelineSection>,
) : Function1<Int, Any> {
    /**
     * An index outside the list throws from the list lookup before the key function runs.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
