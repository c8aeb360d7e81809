/*
 * Maps a day count to a font scale by the length of its printed form.
 */
package com.pelvania.mobile.countdown

fun countdownDayNumberScale(days: Long): CountdownDayNumberScale = when (days.toString().length) {
    in 0..3 -> CountdownDayNumberScale.LARGE
    // For example, 1234 prints as four characters and gives MEDIUM; a minus sign counts as a
    // character.
    4 -> CountdownDayNumberScale.MEDIUM
    5 -> CountdownDayNumberScale.SMALL
    else -> CountdownDayNumberScale.COMPACT
}
