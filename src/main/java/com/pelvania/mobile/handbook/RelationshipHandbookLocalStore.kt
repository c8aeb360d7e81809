package com.pelvania.mobile.handbook

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The device's copy of the handbook: the last snapshot of each account and space, and the
 * account/space scopes whose remote pages were verified to belong to that space. Kept as one JSON
 * file; without a file it lives in memory only.
 */
internal class RelationshipHandbookLocalStore(private val file: File? = null) {
    @Serializable
    private data class Stored(
        val snapshots: Map<String, RelationshipHandbookSnapshot> = emptyMap(),
        val verifiedScopes: Set<String> = emptySet(),
    )

    private val json = Json { ignoreUnknownKeys = true }
    private var stored: Stored = file?.takeIf(File::exists)
        ?.let { runCatching { json.decodeFromString(Stored.serializer(), it.readText()) }.getOrNull() }
        ?: Stored()

    @Synchronized
    fun load(currentAccountId: String, spaceId: String): RelationshipHandbookSnapshot? =
        stored.snapshots[scopeKey(currentAccountId, spaceId)]

    @Synchronized
    fun save(snapshot: RelationshipHandbookSnapshot) {
        val key = scopeKey(snapshot.currentAccountId, snapshot.spaceId)
        write(stored.copy(snapshots = stored.snapshots + (key to snapshot)))
    }

    @Synchronized
    fun isRemoteScopeVerified(currentAccountId: String, spaceId: String): Boolean =
        scopeKey(currentAccountId, spaceId) in stored.verifiedScopes

    @Synchronized
    fun markRemoteScopeVerified(currentAccountId: String, spaceId: String) {
        write(stored.copy(verifiedScopes = stored.verifiedScopes + scopeKey(currentAccountId, spaceId)))
    }

    private fun scopeKey(accountId: String, spaceId: String) = "${accountId.trim()}\u0000${spaceId.trim()}"

    private fun write(next: Stored) {
        stored = next
        file?.run {
            parentFile?.mkdirs()
            writeText(json.encodeToString(Stored.serializer(), next))
        }
    }

    companion object {
        fun fromContext(context: Context) =
            RelationshipHandbookLocalStore(File(context.applicationContext.filesDir, "relationship_handbook.json"))
    }
}
