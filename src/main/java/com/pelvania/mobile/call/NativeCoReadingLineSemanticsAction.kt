/*
 * Sets the accessibility text for one poem line. The label is 1-based, so index 0 reads "第 1 行："
 * followed by the line. The state says whether this line is being read aloud or is ordinary
 * co-reading text.
 */
package com.pelvania.mobile.call

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

internal class NativeCoReadingLineSemanticsAction(
  private val index: Int,
  private val line: String,
  private val highlighted: Boolean
) : (SemanticsPropertyReceiver) -> Unit {
  override fun invoke(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "第 ${index + 1} 行：$line"
    semantics.stateDescription = if (highlighted) "当前朗读行" else "共读文本"
  }
}
