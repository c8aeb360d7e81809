/*
 * Remembers, for the whole process, which face preload keys finished, using a thread-safe
 * concurrent set.
 */
package com.pelvania.mobile.plan

import java.util.concurrent.ConcurrentHashMap

object PelvaniaContractDrawFacePreloadRegistry {
    private val completedKeys = ConcurrentHashMap.newKeySet<String>()

    fun contains(key: String): Boolean = completedKeys.contains(key)

    fun markCompleted(key: String) {
        completedKeys += key
    }
}
