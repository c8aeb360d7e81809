/*
 * Comparator that sorts canonical segments by ascending order, lowest first.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment

private val AudioArchiveSliceOrder = compareBy<NativeCoReadingCanonicalSegment>({ it.order })
