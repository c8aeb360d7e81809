/*
 * Covers the life screen's composable route and its image-result handler. The first test hosts
 * LifeScreenRoute in a plain ComponentActivity, with a view model that reads from the loopback
 * backend. It taps a prompt, then the upload-image action, and expects the day request to have
 * been made and an activity to have been started for a result. The second test calls
 * handleLifeScreenImageResult directly with two failures.
 */
package com.pelvania.mobile.records

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifeScreenRouteTest {
    @Test
    fun theRouteOpensTodaysMomentsAndAPromptsSheetLaunchesThePhotoPicker() {
        val space = personalLifeCapsuleScopeId("acc-1")
        // An empty day in acc-1's personal space, with no prompts or photos.
        val day = """{"dayId":"d1","spaceId":"$space","capsuleDate":"2026-12-16","status":"empty","prompts":[],"photos":[],"voicePostcards":[]}"""
        LoopbackBackend("acc-1", linkedMapOf("GET /life-capsule/days/" to day)).use { server ->
            val model = LifeScreenViewModel(lifeTransport(server), dispatcher = Dispatchers.IO)
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { LifeScreenRoute(model = model, lifeScreenScopeKey = "acc-1") }

            activity.clickComposeNode("添加眼前照片")
            // Robolectric records the activity started for a result instead of launching it, so
            // nextStartedActivityForResult can be checked.
            activity.clickComposeNode(ListenBondStrings.uploadImage)

            assertTrue(server.lines.first().startsWith("GET /life-capsule/days/"))
            assertNotNull(shadowOf(activity).nextStartedActivityForResult)
        }
    }

    @Test
    fun aCancelledPickShowsNoErrorAndAFailedOneShowsItOnce() {
        val errors = mutableListOf<String>()
        // A failure with the message "cancelled" is expected to report nothing. Any other message
        // reaches the error callback exactly once.
        handleLifeScreenImageResult(Result.failure(Exception("cancelled")), "look", "album", {}, { errors += it })
        handleLifeScreenImageResult(Result.failure(Exception("读取失败")), "look", "album", {}, { errors += it })
        assertEquals(listOf("读取失败"), errors)
    }
}
