package com.pelvania.mobile.handbook

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The device-local JSON store under the handbook's snapshots and the journal's pages: [data] kept as
 * one JSON file (written whole through a temporary file; without a file it lives in memory only) with
 * the account/space scopes whose remote pages were verified to belong to that space.
 */
abstract class LocalJsonFileStore<T>(private val file: File?, private val serializer: KSerializer<T>, empty: T) {
    @Serializable
    private class Stored<T>(val data: T, val verifiedScopes: Set<String> = emptySet())

    private val json = Json { ignoreUnknownKeys = true }
    private var stored: Stored<T> = file?.takeIf(File::exists)
        ?.let { runCatching { json.decodeFromString(Stored.serializer(serializer), it.readText()) }.getOrNull() }
        ?: Stored(empty)

    protected val data: T get() = stored.data

    @Synchronized
    protected fun write(next: T) = write(Stored(next, stored.verifiedScopes))

    @Synchronized
    fun isRemoteScopeVerified(currentAccountId: String, spaceId: String): Boolean =
        scopeKey(currentAccountId, spaceId) in stored.verifiedScopes

    @Synchronized
    fun markRemoteScopeVerified(currentAccountId: String, spaceId: String) =
        write(Stored(stored.data, stored.verifiedScopes + scopeKey(currentAccountId, spaceId)))

    protected fun scopeKey(accountId: String, spaceId: String) = "${accountId.trim()}\u0000${spaceId.trim()}"

    private fun write(next: Stored<T>) {
        stored = next
        file?.let { target ->
            target.parentFile?.mkdirs()
            val tmp = File(target.path + ".tmp")
            tmp.writeText(json.encodeToString(Stored.serializer(serializer), next))
            tmp.renameTo(target)
        }
    }
}
