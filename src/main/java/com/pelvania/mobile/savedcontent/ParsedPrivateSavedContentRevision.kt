/*
 * Holds one parsed revision's number, title and body, visible only within this module.
 */
package com.pelvania.mobile.savedcontent

internal data class ParsedPrivateSavedContentRevision(
    val revision: Int,
    val title: String,
    val body: String,
)
