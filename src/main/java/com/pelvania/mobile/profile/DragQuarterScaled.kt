/*
 * Maps a width to a quarter of it times direction, e.g. 400 and -1 give -100.
 */
package com.pelvania.mobile.profile

private fun DragQuarterScaled(direction: Int): (Int) -> Int = { fullWidth -> fullWidth / 4 * direction }
