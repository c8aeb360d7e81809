/*
 * Renders one transcript line of a lazy list as centered title text. The line at the highlighted
 * index is drawn semi-bold in the accent color, and all other lines use the secondary text color.
 * Its semantics lambda is remembered by the active flag and the line, so it is rebuilt only when
 * one of them changes.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.pelvania.mobile.app.ListenBondColors

class CoReadingModernDetailItemContent(
 private val items: List<Any?>,
 private val highlightedLineIndex: Int,
 private val colors: ListenBondColors,
) {
 @Composable
 operator fun invoke(
  lazyItemScope: LazyItemScope,
  index: Int,
 ) {
  // The cast throws if the item is not a CoReadingRecordLine, and indexing throws if the index is
  // out of range.
  val line = items[index] as CoReadingRecordLine
  // A highlightedLineIndex that matches no index, such as -1, leaves every line inactive.
  val active = index == highlightedLineIndex
  val semanticsProperties = remember(active, line) { CoReadingModernDetailLineSemantics(active, line) }
  Text(
   text = line.text,
   modifier = Modifier
    .fillMaxWidth()
    .semantics(properties = semanticsProperties),
   style = MaterialTheme.typography.titleLarge,
   color = if (active) colors.accentHighlight else colors.textSecondary,
   fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
   textAlign = TextAlign.Center,
  )
 }
}
