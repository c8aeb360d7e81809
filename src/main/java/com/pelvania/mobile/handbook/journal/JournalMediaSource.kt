/*
 * Holds a media URI plus any request headers needed to load it.
 */
package com.pelvania.mobile.handbook.journal

data class JournalMediaSource(
    val uri: String,
    val headers: Map<String, String> = emptyMap(),
)
