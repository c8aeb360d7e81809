/*
 * Keeps countdown events behind a DAO and one filter choice in a Preferences DataStore, exposing
 * both as flows for observers. DAO writes run on an injectable dispatcher that defaults to IO,
 * while the filter write goes through DataStore's own edit. The companion factory builds both
 * stores from the application context, scoped by an optional account id.
 */
package com.pelvania.mobile.countdown

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.edit
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class RoomCountdownRepository(
    private val dao: CountdownEventDao,
    private val preferences: DataStore<Preferences>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        /**
         * Both stores receive the same accountId and the application context, so the repository
         * keeps no reference to the caller's context.
         */
        fun fromContext(context: Context, accountId: String? = null): RoomCountdownRepository {
            val appContext = context.applicationContext
            return RoomCountdownRepository(
                dao = CountdownDatabase.fromContext(appContext, accountId).countdownEventDao(),
                preferences = CountdownPreferencesStore.fromContext(appContext, accountId),
            )
        }
    }

    fun observeEvents(): Flow<List<CountdownEvent>> = dao.observeAll()

    /**
     * A missing or unrecognised stored name yields ALL, because valueOf throws for unmatched names
     * and runCatching turns that into null.
     */
    fun observeFilter(): Flow<CountdownFilter> = preferences.data
        .catch { error ->
            // Unreadable preferences fall back to an empty set; other errors propagate.
            if (error is IOException) {
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { prefs ->
            prefs[countdownFilterPreferenceKey]
                ?.let { value -> runCatching { CountdownFilter.valueOf(value) }.getOrNull() }
                ?: CountdownFilter.ALL
        }

    suspend fun insert(event: CountdownEvent): Long {
        return withContext(ioDispatcher) { dao.insert(event) }
    }

    suspend fun delete(eventId: Long): Int {
        return withContext(ioDispatcher) { dao.deleteById(eventId) }
    }

    /**
     * Stores the enum name, which observeFilter reads back through valueOf.
     */
    suspend fun setFilter(filter: CountdownFilter) {
        preferences.edit { prefs ->
            prefs[countdownFilterPreferenceKey] = filter.name
        }
    }
}
