/*
 * Lists the brush looks a stroke can use. It is serializable so the choice can be stored.
 */
package com.pelvania.mobile.handbook.journal

import kotlinx.serialization.Serializable

@Serializable
enum class JournalBrushStyle { PEN, MARKER, HIGHLIGHTER }
