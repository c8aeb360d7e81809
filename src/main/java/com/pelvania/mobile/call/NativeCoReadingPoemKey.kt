/*
 * The index keeps keys unique even when lines repeat, and the text hash changes a key when that
 * line's text changes.
 */
package com.pelvania.mobile.call

internal object NativeCoReadingPoemKey : (Int, String) -> Any {
  override fun invoke(index: Int, line: String) = "co-reading-poem-$index-${line.hashCode()}"
}
