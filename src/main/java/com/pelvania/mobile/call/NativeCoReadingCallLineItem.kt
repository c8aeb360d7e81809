/*
 * Renders one poem line as centered large text. Its colors, background and weight depend on
 * whether its index equals the shared displayed-line index, and it attaches accessibility text to
 * the line.
 */
package com.pelvania.mobile.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.listenBondTransparentColor

// One poem line; the line currently being read aloud is highlighted.
class NativeCoReadingCallLineItem(
  private val items: List<String>,
  private val immersive: Boolean,
  private val primaryTextColor: Color,
  private val secondaryTextColor: Color,
  private val displayedLineIndexDelegate: State<Int>
) {
  @Composable
  operator fun invoke(index: Int) {
    // The index comes from itemsIndexed over this same list, so it stays within bounds.
    val line = items[index]
    // Each item reads the State during composition, so it recomposes when the displayed index
    // moves.
    val displayedLineIndex = displayedLineIndexDelegate.value
    val highlighted = index == displayedLineIndex
    // There are three cases: highlighted on a normal screen uses the theme's on-primary-container
    // color, highlighted while immersive uses primaryTextColor, and every other line uses
    // secondaryTextColor.
    val text = if (highlighted && !immersive) MaterialTheme.colorScheme.onPrimaryContainer
    else if (highlighted) primaryTextColor
    else secondaryTextColor
    // A highlighted line gets the on-media color helper at 0.08f when immersive, or the primary
    // container color otherwise; other lines get the transparent color.
    val backColor = if (highlighted) if (immersive) listenBondOnMediaTextColor(0.08f) else MaterialTheme.colorScheme.primaryContainer else listenBondTransparentColor()
    val modifier = Modifier
      .fillMaxWidth()
      .clip(MaterialTheme.shapes.medium)
      .background(backColor)
    // The semantics lambda is rebuilt only when the index, the text or the highlight state
    // changes.
    val semanticsAction = remember(index, line, highlighted) {
      NativeCoReadingLineSemanticsAction(index, line, highlighted)
    }
    Text(
      text = line,
      modifier = modifier
        .semantics(properties = semanticsAction)
        .padding(
          horizontal = ListenBondSpacing.block,
          vertical = ListenBondSpacing.block
        ),
      color = text,
      style = MaterialTheme.typography.titleLarge,
      textAlign = TextAlign.Center,
      fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Normal
    )
  }
}
