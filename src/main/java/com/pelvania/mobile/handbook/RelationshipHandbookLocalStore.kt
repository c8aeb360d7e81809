/*
 * Keeps the last handbook snapshot of each account and space in one JSON map, keyed by the trimmed
 * account and space ids joined with a NUL character. Each save builds a new map with that entry
 * replaced and rewrites the whole file.
 */
package com.pelvania.mobile.handbook

import android.content.Context
import java.io.File
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/** The device's copy of the handbook: the last snapshot of each account and space. */
internal class RelationshipHandbookLocalStore(file: File? = null) : LocalJsonFileStore<Map<String, RelationshipHandbookSnapshot>>(
    file, MapSerializer(String.serializer(), RelationshipHandbookSnapshot.serializer()), emptyMap(),
) {
    @Synchronized
    fun load(currentAccountId: String, spaceId: String): RelationshipHandbookSnapshot? = data[scopeKey(currentAccountId, spaceId)]

    /**
     * A later save for the same account and space overwrites the earlier snapshot, while the
     * verified scopes are carried over unchanged.
     */
    @Synchronized
    fun save(snapshot: RelationshipHandbookSnapshot) = write(data + (scopeKey(snapshot.currentAccountId, snapshot.spaceId) to snapshot))

    companion object {
        fun fromContext(context: Context) =
            RelationshipHandbookLocalStore(File(context.applicationContext.filesDir, "relationship_handbook.json"))
    }
}
