/*
 * Models one text line on a notebook page that fills exactly one line slot and carries optional
 * color, glyph, click and padding settings.
 */
package com.pelvania.mobile.handbook

import androidx.compose.ui.graphics.Color

internal data class NotebookTextLineItem(
  val lineText: String,
  val kind: NotebookLineKind,
  val colorOverride: Color? = null,
  val leadGlyph: NotebookLeadGlyph = NotebookLeadGlyph.NONE,
  val onClick: ((Int) -> Unit)? = null,
  val interaction: NotebookLineInteraction = NotebookLineInteraction.VIEW,
  val textOffset: Int = 0,
  val topPadding: Int = 0,
  val stableIdentity: String? = null,
  val pageAnchor: String? = null,
) : NotebookPageItem {

  override val lineSlots: Int = 1

  /**
   * Without stableIdentity, offset 4 and text "Hi" give "text:4:Hi", and the page anchor then
   * reuses that value.
   */
  override val identity: String = stableIdentity ?: "text:$textOffset:$lineText"

  override val pageAnchorIdentity: String = pageAnchor ?: identity

}
