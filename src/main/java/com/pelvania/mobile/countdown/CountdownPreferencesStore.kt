/*
 * Keeps one preferences DataStore per storage scope derived from the account id. Repeat calls for
 * a scope return the cached store and do not open its file again.
 */
package com.pelvania.mobile.countdown

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

internal object CountdownPreferencesStore {
    private val instances = mutableMapOf<String, DataStore<Preferences>>()

    fun fromContext(context: Context, accountId: String?): DataStore<Preferences> {
        val scope = countdownStorageScope(accountId)
        // The lock makes lookup and creation atomic, because two DataStores active on one file
        // fail at runtime.
        return synchronized(this) {
            instances.getOrPut(scope) {
                PreferenceDataStoreFactory.create(
                    produceFile = {
                        context.applicationContext.preferencesDataStoreFile(countdownPreferencesFileName(scope))
                    }
                )
            }
        }
    }
}
