/*
 * Holds page fields that may each be null, alongside non-null lists of elements and element
 * tombstones.
 */
package com.pelvania.mobile.handbook.journal

data class JournalRemoteStoryPayload(
    val pageId: String?,
    val title: String?,
    val backgroundType: JournalBackgroundType?,
    val backgroundTransform: JournalBackgroundTransform?,
    val backgroundColorRole: JournalTextColorRole?,
    val canvasWidth: Float?,
    val canvasHeight: Float?,
    val elements: List<PageElement>,
    val elementTombstones: List<JournalElementTombstone>
)
