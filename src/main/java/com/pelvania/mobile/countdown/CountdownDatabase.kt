/*
 * Room database holding countdown events, with one cached instance per account scope. fromContext
 * normalises the account id, then builds or reuses the database whose file name comes from that
 * scope.
 */
package com.pelvania.mobile.countdown

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [ CountdownEvent::class ],
    version = 6,
    exportSchema = false
)
/**
 * The converters let Room store non-primitive fields such as LocalDate.
 */
@TypeConverters(CountdownRoomConverters::class)
abstract class CountdownDatabase : RoomDatabase() {
    abstract fun countdownEventDao(): CountdownEventDao

    companion object {
        /**
         * Entries are never removed, so each built database stays cached for the process lifetime.
         */
        private val instances = mutableMapOf<String, CountdownDatabase>()

        /**
         * Locking the companion makes concurrent callers for the same scope get one shared
         * instance instead of two builders.
         */
        fun fromContext(context: Context, accountId: String? = null): CountdownDatabase = synchronized(this) {
            val storageScope = countdownStorageScope(accountId)
            instances.getOrPut(storageScope) {
                // The application context keeps the cached database from holding onto a
                // shorter-lived context.
                val applicationContext = context.applicationContext
                Room.databaseBuilder(
                    applicationContext,
                    CountdownDatabase::class.java,
                    countdownDatabaseName(storageScope)
                ).build()
            }
        }
    }
}
