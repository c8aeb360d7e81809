/*
 * Sets accessibility semantics for a transcript line. Only the active line gets a content
 * description that includes its text, along with a currently-playing state description. Inactive
 * lines get no added semantics.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

internal class CoReadingModernDetailLineSemantics(
 private val active: Boolean,
 private val line: CoReadingRecordLine,
) : (SemanticsPropertyReceiver) -> Unit {
 override fun invoke(semantics: SemanticsPropertyReceiver) {
  if (active) {
   semantics.contentDescription = "当前字幕：${line.text}"
   semantics.stateDescription = "正在播放"
  }
 }
}
