/*
 * Yields a clip's sort hour: the hour parsed from its posted label, else its slot hour, else
 * Int.MAX_VALUE, which puts it after any real hour.
 */
package com.pelvania.mobile.lifecapsule

private val ClipHourKey: (LifeCapsuleClip) -> Comparable<*> = {
    parseHour(it.postedAtLabel) ?: it.slotHour ?: Int.MAX_VALUE
}
