/*
 * Maps a canonical segment to its id; no other field is read.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingCanonicalSegment

private val nextSegmentIdTransform = { segment: NativeCoReadingCanonicalSegment -> segment.id }
