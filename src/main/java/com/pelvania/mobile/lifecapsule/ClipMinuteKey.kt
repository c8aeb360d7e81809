/*
 * Yields the minute parsed from a clip's posted label as a sort key, or 0 when none parses.
 */
package com.pelvania.mobile.lifecapsule

private val ClipMinuteKey: (LifeCapsuleClip) -> Comparable<*> = {
    parseMinute(it.postedAtLabel) ?: 0
}
