/*
 * A file-private callback that accepts a string and discards it.
 */
package com.pelvania.mobile.records

private val LifeScreenCalendarNoOpStringCallback: (String) -> Unit = {}
