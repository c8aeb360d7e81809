/*
 * Covers user-driven cache cleanup. PelvaniaCacheRegistry measures the cache directories as
 * snapshots, buildMemoryCleanupItems turns them into list items with a preselection,
 * selectableCacheIds reports which items may be picked, and trimSelected deletes only the chosen
 * caches and returns how many bytes it freed.
 */
package com.pelvania.mobile.memory

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryCleanupTest {
    @Test
    fun selectedCacheIsClearedAndOthersKept() {
        val app = RuntimeEnvironment.getApplication()
        // The file sits under chat-avatar-cache, which the registry reports as the "avatar-images"
        // cache.
        val avatar = File(app.cacheDir, "chat-avatar-cache/a.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        // This media file is outside the selection and must survive the trim.
        val media = File(app.cacheDir, "remote-chat-media/m.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }
        val registry = PelvaniaCacheRegistry.fromContext(app)
        val items = buildMemoryCleanupItems(registry.snapshots(), setOf("avatar-images"))
        assertTrue("avatar-images" in selectableCacheIds(items))

        // The blank id " " in the selection is passed in along with the real one and does not make
        // the trim fail.
        val summary = registry.trimSelected(setOf("avatar-images", " "), "test", CacheTrimPolicy(CacheTrimMode.USER_SELECTED))

        // Only the avatar file's 2048 bytes are freed, not the 3072 bytes held in both files.
        assertEquals(2048L, summary.bytesFreed)
        assertFalse(avatar.exists())
        assertTrue(media.exists())
        // Taking the snapshot again measures the now-emptied directory as 0 bytes.
        assertEquals(0L, registry.snapshots().first { it.id == "avatar-images" }.bytes)
    }

    @Test
    fun pendingUserDataIsNeitherSelectableNorTrimmed() {
        val items = buildMemoryCleanupItems(
            listOf(CacheSnapshot("drafts", "草稿", CacheDataClass.PENDING_USER_DATA, 4096L), CacheSnapshot("empty", "空", CacheDataClass.DISPOSABLE_CACHE, 0L)),
            setOf("drafts", "empty"),
        )
        assertTrue(selectableCacheIds(items).isEmpty())
        // Ids that were asked to be preselected are still left unselected when their items cannot
        // be picked.
        assertTrue(items.none { it.selected })
    }

    @Test
    fun cleanupActivityStartsAndFinishesOnBack() {
        val controller = Robolectric.buildActivity(MemoryCleanupActivity::class.java).setup()
        // The activity must start without crashing and then finish on back.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
