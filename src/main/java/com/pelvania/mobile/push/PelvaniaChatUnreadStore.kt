package com.pelvania.mobile.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Unread chat messages seen through realtime events, kept per chat key as a set of event ids so a
 * redelivered event is counted once. Opening the chat tab clears them.
 */
class PelvaniaChatUnreadStore(private val preferences: SharedPreferences) {
    private val lock = Any()

    fun record(chatId: String, eventId: String): Boolean = synchronized(lock) {
        val key = KEY_PREFIX + chatId.trim()
        val ids = preferences.getStringSet(key, emptySet()).orEmpty()
        if (eventId in ids) return false
        preferences.edit().putStringSet(key, ids + eventId).commit()
    }

    fun count(): Int = synchronized(lock) {
        preferences.all.entries.filter { it.key.startsWith(KEY_PREFIX) }.sumOf { (it.value as? Set<*>)?.size ?: 0 }
    }

    fun clear() {
        synchronized(lock) { preferences.edit().clear().commit() }
    }

    companion object {
        private const val KEY_PREFIX = "unread:"

        fun fromContext(context: Context): PelvaniaChatUnreadStore = PelvaniaChatUnreadStore(
            context.applicationContext.getSharedPreferences("pelvania_chat_unread", Context.MODE_PRIVATE),
        )
    }
}
