/*
 * Checks that a low-memory signal while the app is in the foreground deletes an expired cache file
 * in the background and starts MemoryCleanupActivity with the trigger "low_memory". The memory
 * reader is injected, so no real device readings are used.
 */
package com.pelvania.mobile.memory

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemoryPressureCleanupTest {
    @Test
    fun lowMemoryInTheForegroundTrimsExpiredCacheAndOpensCleanup() {
        val app = RuntimeEnvironment.getApplication()
        // Setting lastModified to 1000 ms after the epoch makes the file old enough to count as
        // expired.
        val stale = File(app.cacheDir, "chat-avatar-cache/old.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(512)); setLastModified(1_000L) }
        val governance = PelvaniaMemoryGovernance(app, memoryPressureReader = { MemoryPressureSnapshot(0L, 1L, 1L, true, 1L, 1L) })
        // The foreground call comes first because the cleanup screen is expected only while the
        // app is in the foreground.
        governance.onAppForeground()
        governance.onLowMemory()

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MemoryCleanupActivity::class.java.name, intent.component?.className)
        assertEquals("low_memory", intent.getStringExtra(MemoryCleanupActivity.EXTRA_TRIGGER))
        // The trim runs asynchronously, so the test waits up to 40 × 50 ms = 2 s for the file to
        // go.
        repeat(40) { if (stale.exists()) Thread.sleep(50) }
        assertFalse(stale.exists())
        // The started intent must also bring up the activity without crashing.
        Robolectric.buildActivity(MemoryCleanupActivity::class.java, intent).setup()
    }
}
