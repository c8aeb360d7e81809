/*
 * Comparator ordering canonical segments by ascending order; equal values compare equal.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment

private val CoveredSegmentOrder = compareBy<NativeCoReadingCanonicalSegment>({ it.order })
