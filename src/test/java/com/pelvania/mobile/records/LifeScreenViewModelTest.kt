/*
 * Checks how LifeScreenViewModel opens the life screen for a user with no partner. It loads
 * today's day for the personal space, then that month's calendar dates, and fills the screen
 * state. The second test returns a day that belongs to another account's personal space. The view
 * model must refuse it, leave the date empty, set an error and skip the calendar request.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifeScreenViewModelTest {
    private val spaceId = personalLifeCapsuleScopeId("acc-1")

    /**
     * Builds a day for the given space id with no prompts, photos or voice postcards.
     */
    private fun day(space: String) =
        """{"dayId":"d1","spaceId":"$space","capsuleDate":"2026-12-16","status":"empty","prompts":[],"photos":[],"voicePostcards":[]}"""

    @Test
    fun unboundUserOpensTodaysMomentsAndCalendarInThePersonalSpace() = runBlocking {
        LoopbackBackend(
            "acc-1",
            linkedMapOf(
                "GET /life-capsule/days/" to day(spaceId),
                "GET /life-capsule/dates?month=2026-12" to """{"month":"2026-12","dates":["2026-12-14"]}""",
            ),
        ).use { server ->
            val viewModel = LifeScreenViewModel(lifeTransport(server), dispatcher = Dispatchers.IO)
            viewModel.openLifeScreen().join()

            val screen = viewModel.state.value.lifeScreen
            assertEquals(null, screen.errorMessage)
            assertEquals("2026-12-16", screen.capsuleDate)
            assertEquals(listOf("2026-12-14"), screen.availableDates)
            // The day has no prompts, yet the screen lists one prompt per
            // LifeScreenPromptSpec.ordered entry, in that order.
            assertEquals(LifeScreenPromptSpec.ordered.map { it.wireValue }, screen.prompts.map { it.type })
            // The dates call comes last, after the day call. The second test shows the calendar is
            // asked only once the day passes the space check.
            assertEquals("GET /life-capsule/dates?month=2026-12", server.lines.last())
            assertTrue(server.lines.first().startsWith("GET /life-capsule/days/"))
        }
    }

    @Test
    fun aDayOfAnotherSpaceIsRefusedAndTheCalendarIsNotAsked() = runBlocking {
        LoopbackBackend("acc-1", linkedMapOf("GET /life-capsule/days/" to day(personalLifeCapsuleScopeId("acc-2")))).use { server ->
            val viewModel = LifeScreenViewModel(lifeTransport(server), dispatcher = Dispatchers.IO)
            viewModel.openLifeScreen().join()

            val screen = viewModel.state.value.lifeScreen
            assertTrue(screen.errorMessage != null)
            assertEquals(null, screen.capsuleDate)
            // Only the day request was made, so the calendar was never asked.
            assertEquals(1, server.lines.size)
        }
    }
}
