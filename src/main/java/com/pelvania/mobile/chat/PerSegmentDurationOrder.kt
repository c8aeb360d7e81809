/*
 * Comparator sorting canonical segments by their ascending order field.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment

private val PerSegmentDurationOrder = compareBy<NativeCoReadingCanonicalSegment>({ it.order })
