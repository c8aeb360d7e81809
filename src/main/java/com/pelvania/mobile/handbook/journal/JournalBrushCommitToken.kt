/*
 * Holds one brush commit's ids, page, editor instance, session generation, gate and brush settings
 * as an immutable value with value-based equality.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalBrushCommitToken(
  val commitId: Long,
  val pageId: String,
  val editorInstance: Any,
  val sessionGeneration: Long,
  val gate: JournalBrushCommitGate,
  val tool: JournalBrushTool,
  val style: JournalBrushStyle,
  val colorRole: JournalTextColorRole,
  val strokeWidth: Float,
  val opacity: Float,
)
