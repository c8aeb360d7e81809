/*
 * Checks that HomeMirrorStore keeps a HomeMirrorSnapshot in SharedPreferences across save and
 * read. It also checks that read drops a Pelvania credit projection whose expiresAt has already
 * passed and keeps the rest of the snapshot.
 */
package com.pelvania.mobile.home

import android.content.Context
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeMirrorStoreTest {
    /**
     * Backed by a Robolectric preferences file, so saved values persist within a test without a
     * device.
     */
    private val store = HomeMirrorStore(RuntimeEnvironment.getApplication().getSharedPreferences("home-test", Context.MODE_PRIVATE))

    /**
     * Only the credit's expiresAt varies between tests. It starts from the unavailable projection
     * and is copied with the given expiry.
     */
    private fun snapshot(expiresAt: String) = HomeMirrorSnapshot(
        presence = "online",
        binding = HomeMirrorBinding(accountId = "acc", activeSpaceId = "space-1", activeSpaceType = "relationship"),
        pelvaniaCredit = HomePelvaniaCreditSnapshot.unavailable("acc", "2026-01-01T00:00:00Z").copy(expiresAt = expiresAt),
    )

    @Test
    fun snapshotSurvivesSaveAndRead() {
        // The expiry is one hour ahead, so the credit must come back equal to what was saved.
        val saved = snapshot(Instant.now().plusSeconds(3600).toString())
        store.save(saved)
        val read = store.read()
        assertEquals("online", read.presence)
        assertEquals("space-1", read.binding.activeSpaceId)
        assertEquals(saved.pelvaniaCredit, read.pelvaniaCredit)
    }

    @Test
    fun expiredCreditProjectionIsDroppedOnRead() {
        // The expiry is one second in the past, so read returns a null credit while presence stays
        // "online".
        store.save(snapshot(Instant.now().minusSeconds(1).toString()))
        assertNull(store.read().pelvaniaCredit)
        assertEquals("online", store.read().presence)
    }
}
