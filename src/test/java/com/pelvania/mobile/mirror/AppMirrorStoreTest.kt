/*
 * Checks persistence in SharedPreferences. AppMirrorStore saves a relationship snapshot for the
 * account returned by accountIdReader and reads it back only for that account, and the snapshot
 * turns into relationship authority headers only when its values are well formed.
 * SessionMirrorStore round-trips a session mirror as text and reads unparsable text as null.
 */
package com.pelvania.mobile.mirror

import android.content.Context
import com.pelvania.mobile.session.SessionMirror
import com.pelvania.mobile.session.SessionMirrorStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppMirrorStoreTest {
    /**
     * Both tests share the "mirror-test" preferences file.
     */
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("mirror-test", Context.MODE_PRIVATE)

    @Test
    fun savedMirrorGivesRelationshipHeadersOnlyToItsOwnAccount() {
        // The reader closes over this var, so changing it later switches the account the store
        // sees.
        var account: String? = "acct-a"
        val store = AppMirrorStore(preferences, accountIdReader = { account })
        store.save(
            AppMirrorSnapshot(
                relationshipBound = true, activeSpaceId = " space-1 ", activeSpaceType = "couple",
                relationshipMode = "Relationship", relationshipLifecycleEpoch = "3",
                relationshipPendingJson = """{"note":"say \"hi\"\n"}""",
            ),
        )
        val read = store.read()
        // The pending JSON comes back character for character.
        assertEquals("""{"note":"say \"hi\"\n"}""", read.relationshipPendingJson)
        assertEquals(
            mapOf("x-pelvania-relationship-space-id" to "space-1", "x-pelvania-relationship-lifecycle-epoch" to "3"),
            read.relationshipAuthorityHeaders(),
        )
        // Epoch "03" has the same number as "3" but yields no headers at all, so the epoch text
        // must match exactly.
        assertEquals(emptyMap<String, String>(), read.copy(relationshipLifecycleEpoch = "03").relationshipAuthorityHeaders())
        account = "acct-b"
        // Read under another account, the store returns the default empty snapshot rather than
        // acct-a's data.
        assertEquals(AppMirrorSnapshot(), store.read())
    }

    @Test
    fun sessionMirrorRoundTripsAndCorruptTextReadsAsNone() {
        val store = SessionMirrorStore(preferences)
        val mirror = SessionMirror(authSessionJson = """{"accessToken":"t"}""", authUpdatedAtEpochMs = 42L)
        store.save(mirror)
        assertEquals(mirror, store.read())
        // commit() writes synchronously, so the corrupt text is in place before the next read.
        preferences.edit().putString("session_mirror_v1", "{broken").commit()
        // Corrupt text reads as null instead of throwing.
        assertNull(store.read())
    }
}
