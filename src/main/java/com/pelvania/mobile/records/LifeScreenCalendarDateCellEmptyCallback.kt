/*
 * Holds a file-private callback that takes no arguments and does nothing.
 */
package com.pelvania.mobile.records

private val LifeScreenCalendarDateCellEmptyCallback: () -> Unit = {}
