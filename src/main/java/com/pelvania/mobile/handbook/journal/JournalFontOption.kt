/*
 * Pairs a font name with its display label, private to this file.
 */
package com.pelvania.mobile.handbook.journal

private data class JournalFontOption(val name: String, val label: String)
