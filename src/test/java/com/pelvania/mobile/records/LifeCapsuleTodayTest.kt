/*
 * Checks that reading today's life capsule asks the server for the day and then for the settings,
 * and maps both into the capsule model: clips keyed by slot hour with their caption and media id,
 * plus the reminder window. The loopback backend answers by request prefix and records each line
 * it receives.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifeCapsuleTodayTest {
    @Test
    fun capsuleDayReadsClipsBySlotAndTheReminderWindow() = runBlocking {
        val clip = """{"productDate":"2026-12-16","hour":9,"role":"self","durationMs":2000,"caption":"早安","itemId":"item-1","media":{"mediaId":"media-1","kind":"video"}}"""
        LoopbackBackend(
            "acc-1",
            linkedMapOf(
                "GET /life-capsule/days/" to """{"productDate":"2026-12-16","promptSnapshot":null,"slots":[{"hour":9,"self":$clip,"partner":null}]}""",
                "GET /life-capsule/settings" to
                    """{"account":{"setlogNotificationEnabled":true,"setlogNotificationStartHour":21,"setlogNotificationEndHour":24}}""",
            ),
        ).use { server ->
            val scope = LifeCapsuleRequestScope("acc-1", personalLifeCapsuleScopeId("acc-1"), "", scopeKind = LifeCapsuleScopeKind.PERSONAL)
            val today = lifeTransport(server).getLifeCapsuleToday(scope).lifeCapsule

            // Slot 9 has a self clip and no partner clip, so exactly one clip is expected. Its
            // mediaKey comes from media.mediaId.
            assertEquals(listOf(Triple(9, "早安", "media-1")), today.clips.map { Triple(it.slotHour, it.caption, it.mediaKey) })
            assertEquals("acc-1", today.clips.single().ownerAccountId)
            // The server's end hour is exclusive; the capsule keeps the last included hour.
            assertEquals(21 to 23, today.settings.reminderStartHour to today.settings.reminderEndHour)
            // The day request must come before the settings request.
            assertTrue(server.lines[0].startsWith("GET /life-capsule/days/"))
            assertEquals("GET /life-capsule/settings", server.lines[1])
        }
    }
}
