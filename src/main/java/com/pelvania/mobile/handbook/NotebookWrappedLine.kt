/*
 * Holds one wrapped line's text together with an integer offset.
 */
package com.pelvania.mobile.handbook

internal data class NotebookWrappedLine(
  val text: String,
  val offset: Int
)
