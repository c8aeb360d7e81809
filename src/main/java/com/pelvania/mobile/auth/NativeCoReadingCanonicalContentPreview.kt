/*
 * Describes one co-reading content item for preview: its descriptive fields and preview text, with
 * no full text, segments or timeline.
 */
package com.pelvania.mobile.auth

/**
 * Every field has a default value, so an instance can be built with no arguments.
 */
data class NativeCoReadingCanonicalContentPreview(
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
    val contentVersionRef: NativeCoReadingContentVersionRef? = null,
)
