/*
 * Maps a width to minus a sixth of it times direction, e.g. 600 and 1 give -100.
 */
package com.pelvania.mobile.profile

private fun DragSixthScaled(direction: Int): (Int) -> Int = { fullWidth -> (-fullWidth / 6) * direction }
