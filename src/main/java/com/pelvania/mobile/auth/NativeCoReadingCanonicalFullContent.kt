/*
 * Describes one co-reading content item in full: the preview's descriptive fields plus the full
 * text, a list of segments and a timeline.
 */
package com.pelvania.mobile.auth

/**
 * Strings default to empty, collections to empty and the summary and version reference to null, so
 * omitted values never fail construction.
 */
data class NativeCoReadingCanonicalFullContent(
    val id: String = "",
    val title: String = "",
    val author: String = "",
    val sourceType: String = "",
    val copyrightStatus: String = "",
    val previewText: String = "",
    val language: String = "",
    val summary: String? = null,
    val metadata: Map<String, String> = emptyMap(),
    val createdAt: String = "",
    val updatedAt: String = "",
    val fullText: String = "",
    val segments: List<NativeCoReadingCanonicalSegment> = emptyList(),
    val timeline: List<NativeCoReadingCanonicalTimelineItem> = emptyList(),
    val contentVersionRef: NativeCoReadingContentVersionRef? = null,
)
