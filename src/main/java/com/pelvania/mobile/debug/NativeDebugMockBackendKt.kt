/*
 * Declares a string holding one NUL character, private to this file.
 */
package com.pelvania.mobile.debug

private const val DEBUG_ENCODED_PATH_SEPARATOR: String = "\u0000"
