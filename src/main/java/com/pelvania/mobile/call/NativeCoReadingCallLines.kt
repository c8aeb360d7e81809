/*
 * Feeds the session's poem lines into a lazy column with stable keys and one content type. A
 * single NativeCoReadingCallLineItem, built once per call, renders every row and reads the shared
 * displayed-line state.
 */
package com.pelvania.mobile.call

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.pelvania.mobile.auth.NativeCoReadingSession

internal class NativeCoReadingCallLines(
  private val session: NativeCoReadingSession,
  private val immersive: Boolean,
  private val primaryTextColor: Color,
  private val secondaryTextColor: Color,
  private val displayedLineIndexDelegate: State<Int>
) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope) {
    val lines = session.poemLines
    val lineItem = NativeCoReadingCallLineItem(
      lines,
      immersive,
      primaryTextColor,
      secondaryTextColor,
      displayedLineIndexDelegate
    )
    // Each row passes only its index, and the renderer looks the text up in the same list, so keys
    // and content stay aligned.
    lazyColumn.itemsIndexed(
      items = lines,
      key = NativeCoReadingPoemKey,
      contentType = NativeCoReadingLineContentType,
      itemContent = { index, _ -> lineItem(index) }
    )
  }
}

// All poem lines share one content type.
object NativeCoReadingLineContentType : (Int, String) -> Any? {
  override fun invoke(index: Int, line: String): Any? = "co-reading-poem-line"
}
