/*
 * Caches OkHttpClient instances by key so repeated image loads reuse a client, keeping at most
 * maxEntries clients.
 */
package com.pelvania.mobile.records

import okhttp3.OkHttpClient

/**
 * 有界 OkHttpClient 池：按 key 缓存,
 * 满时淘汰最久未使用的 entry 并 evictAll 其连接池。
 */
internal class LifeScreenRemoteImageClientPool(
    private val maxEntries: Int = 4
) {
    /**
     * The true flag makes the map access-ordered, so each lookup moves its key to the end and the
     * first entry is the least recently used.
     */
    private val clients = LinkedHashMap<String, OkHttpClient>(
        maxEntries,
        0.75f,
        true
    )

    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    /**
     * Synchronized so lookup, insert and eviction happen atomically; the factory also runs under
     * this lock.
     */
    @Synchronized
    fun getOrCreate(
        key: String,
        factory: () -> OkHttpClient
    ): OkHttpClient {
        clients[key]?.let { return it }
        val created = factory()
        clients[key] = created
        // At most one entry is removed per insert: with maxEntries 4, adding a fifth key drops the
        // eldest, then clears its idle connections, ignoring any failure.
        if (clients.size > maxEntries) {
            val eldest = clients.entries.iterator()
            val evicted = eldest.next().value
            eldest.remove()
            runCatching { evicted.connectionPool.evictAll() }
        }
        return created
    }

    @get:Synchronized
    internal val size: Int
        get() = clients.size
}
