/*
 * Uses each line's index as its key and ignores the text.
 */
package com.pelvania.mobile.chat

internal val SoloCoReadingLyricsLambda = { index: Int, _: String -> index }
