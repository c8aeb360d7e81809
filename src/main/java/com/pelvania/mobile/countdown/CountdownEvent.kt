/*
 * Room entity for one countdown event.
 */
package com.pelvania.mobile.countdown

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * An id of 0 lets Room assign the key on insert. targetDate is stored through the database's
 * registered converters.
 */
@Entity(tableName = "countdown_events")
data class CountdownEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val title: String,
    val targetDate: LocalDate,
    val createdTime: Long,
    val isShared: Boolean,
    val yearlyReminder: Boolean,
    val hundredDayReminder: Boolean
)
