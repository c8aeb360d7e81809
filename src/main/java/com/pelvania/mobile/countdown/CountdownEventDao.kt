/*
 * Room access to the countdown_events table: a live stream of all events ordered by date, plus
 * inserting an event and deleting one by id.
 */
package com.pelvania.mobile.countdown

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CountdownEventDao {
    /**
     * Events that share a targetDate list the higher id first.
     */
    @Query("SELECT * FROM countdown_events ORDER BY targetDate ASC, id DESC")
    fun observeAll(): Flow<List<CountdownEvent>>

    /**
     * ABORT makes an insert with a clashing key fail and not replace the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: CountdownEvent): Long

    @Query("DELETE FROM countdown_events WHERE id = :eventId")
    suspend fun deleteById(eventId: Long): Int
}
