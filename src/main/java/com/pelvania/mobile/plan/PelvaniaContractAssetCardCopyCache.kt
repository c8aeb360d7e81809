/*
 * Parses the card.md asset once and shares the resulting map. The volatile field is read without
 * locking, and the lock makes concurrent first calls parse only once.
 */
package com.pelvania.mobile.plan

import android.content.Context
import kotlin.text.Charsets

internal object PelvaniaContractAssetCardCopyCache {
    @Volatile
    private var copies: Map<String, PelvaniaContractAssetCardCopy>? = null
    private val lock = Any()

    fun load(context: Context): Map<String, PelvaniaContractAssetCardCopy> {
        copies?.let { return it }
        return synchronized(lock) {
            copies?.let { return@synchronized it }
            // A failed read or parse is also stored, as an empty map.
            runCatching {
                context.assets.open("card.md")
                    .bufferedReader(Charsets.UTF_8)
                    .use { parsePelvaniaContractAssetCardCopies(it.readText()) }
            }.getOrDefault(emptyMap()).also { copies = it }
        }
    }
}
