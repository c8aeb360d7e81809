/*
 * A sink that drops every recent text style passed to it.
 */
package com.pelvania.mobile.handbook.journal

internal val editScreenStyleSink: (JournalRecentTextStyle) -> Unit = { }
