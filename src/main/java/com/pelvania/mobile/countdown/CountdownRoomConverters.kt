/*
 * Lets Room store LocalDate values as ISO-8601 yyyy-MM-dd text and parse them back. A malformed
 * stored string makes parsing throw.
 */
package com.pelvania.mobile.countdown

import androidx.room.TypeConverter
import java.time.LocalDate

class CountdownRoomConverters {
    @TypeConverter
    fun localDateToString(value: LocalDate): String = value.toString()

    @TypeConverter
    fun stringToLocalDate(value: String): LocalDate = LocalDate.parse(value)
}
