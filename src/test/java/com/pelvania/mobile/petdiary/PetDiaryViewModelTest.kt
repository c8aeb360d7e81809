/*
 * Drives PetDiaryViewModel against a LoopbackBackend that answers by path and logs each request.
 * viewModel() wires the backend's session store and a NativeAuthApiClient into the repository, so
 * the tests can assert both the state and the exact requests sent. With Dispatchers.Unconfined
 * each launched job starts on the calling thread, and join() waits for it to finish; only the read
 * receipt is waited for by polling.
 */
package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PetDiaryViewModelTest {
    /**
     * The author object is inlined into the default diary answer.
     */
    private val author = """{"petId":"p1","petKind":"private","displayName":"团团","petTag":"个人宠物"}"""
    private val backend = LoopbackBackend("acc-1") { request ->
        val path = request.path.substringBefore('?')
        // Branches are tried in order: calendar and day come first, then the action suffixes, and
        // anything else gets diary d1, including GET /pet-diaries/d1.
        when {
            path.startsWith("/pet-diaries/calendar") -> {
                // The month from the query is echoed back, so for "?month=2026-05" the calendar
                // reports "2026-05".
                val month = request.path.substringAfter("month=")
                """{"month":"$month","timezone":"Asia/Shanghai","weekStartsOn":"sunday","days":[]}"""
            }
            // The day answer echoes the last path segment as its date.
            path.startsWith("/pet-diaries/day/") -> """{"diaryProductDate":"${path.substringAfterLast('/')}","items":[]}"""
            path.endsWith("/read") -> """{"diaryId":"d1","read":true}"""
            path.endsWith("/delete-for-me") -> """{"diaryId":"d1","deletedForMe":true}"""
            path.endsWith("/feedback") ->
                """{"diaryId":"d1","feedbackType":"like","targetModules":[],"revision":1,"updatedAt":"2026-06-01T00:00:00Z"}"""
            else -> """{"diaryId":"d1","petId":"p1","petKind":"private","author":$author,"diaryProductDate":"2026-06-01",
                "weekday":"周一","title":"晴天","sections":[{"kind":"owner_private","body":"今天很好"}],"hasUnread":true}"""
        }
    }

    @After
    fun stop() = backend.close()

    private fun viewModel(): PetDiaryViewModel {
        val store = backend.sessionStore(RuntimeEnvironment.getApplication())
        val client = NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" })
        // Unconfined runs each launched job on the calling thread at once, which keeps the request
        // order deterministic.
        return PetDiaryViewModel(PetDiaryRepository(store::read, store::save, dataSource = NativePetDiaryDataSource(client)), Dispatchers.Unconfined)
    }

    /**
     * Each request as "METHOD path" with its query, e.g. "GET
     * /pet-diaries/calendar?month=2026-05".
     */
    private fun lines() = backend.requests.map { "${it.method} ${it.path}" }

    @Test
    fun loadingADateFetchesItsMonthAndDayThroughTheDiaryClient() = runBlocking {
        val viewModel = viewModel()
        // The date 2026-06-01 yields month 2026-06; the month is fetched before the day.
        viewModel.load(initialDiaryDate = "2026-06-01").join()

        assertEquals(listOf("/pet-diaries/calendar?month=2026-06", "/pet-diaries/day/2026-06-01"), backend.requests.map { it.path })
        val state = viewModel.state.value
        // Once loading ends, both the spinner and the error flag are off and the selected month is
        // the date's month.
        assertEquals(Triple(false, false, "2026-06"), Triple(state.initialLoading, state.loadError, state.selectedMonth))
        assertEquals("2026-06", state.calendar?.month)
    }

    @Test
    fun closingADiaryWhileTheMonthLoadsStillEndsTheSpinner() = runBlocking {
        val viewModel = viewModel()
        val answer = backend.respond
        // The wrapper calls closeDiary in the middle of the calendar request, then answers as
        // before.
        backend.respond = { request ->
            if (request.path.startsWith("/pet-diaries/calendar")) viewModel.closeDiary()
            answer(request)
        }
        viewModel.load(initialDiaryDate = "2026-06-01").join()

        val state = viewModel.state.value
        // Closing during the month load still turns initialLoading off, and the calendar still
        // lands.
        assertEquals(false to "2026-06", state.initialLoading to state.calendar?.month)
    }

    @Test
    fun aRequestedCalendarMonthIsFetchedAndCached() = runBlocking {
        val viewModel = viewModel()
        viewModel.requestCalendar("2026-05").join()

        // A requested month is fetched with exactly one GET and nothing else.
        assertEquals(listOf("GET /pet-diaries/calendar?month=2026-05"), lines())
        assertEquals("2026-05", viewModel.state.value.calendarByMonth["2026-05"]?.month)
        // The month leaves calendarLoadingMonths once it is cached.
        assertEquals(emptySet<String>(), viewModel.state.value.calendarLoadingMonths)
    }

    @Test
    fun openingADiaryShowsItAndSendsItsReadReceipt() = runBlocking {
        val viewModel = viewModel()
        viewModel.openDiary("d1").join()
        // The read receipt is sent after openDiary's job, so the test polls every 10 ms for up to
        // 5 s.
        withTimeout(5_000) { while ("POST /pet-diaries/d1/read" !in lines()) delay(10) }

        assertEquals("GET /pet-diaries/d1", lines().first())
        // hasUnread reads false after opening, even though the server sent true.
        assertEquals("晴天" to false, viewModel.state.value.selectedDiary?.let { it.title to it.hasUnread })
    }

    @Test
    fun aLikeOnTheOpenDiaryIsPostedAndConfirmed() = runBlocking {
        val viewModel = viewModel()
        viewModel.openDiary("d1").join()
        viewModel.sendLikeFeedback().join()

        val feedback = backend.requests.single { it.path == "/pet-diaries/d1/feedback" }
        // The body must match this exact string, space included.
        assertEquals("POST" to """{"feedbackType":"like", "targetModules":[]}""", feedback.method to feedback.body)
        assertEquals("我记住这种感觉啦。", viewModel.state.value.noticeMessage)
    }

    @Test
    fun deletingTheOpenDiaryClosesItWithANotice() = runBlocking {
        val viewModel = viewModel()
        viewModel.openDiary("d1").join()
        viewModel.deleteSelectedDiary().join()

        // The delete goes to delete-for-me with the DELETE method.
        assert("DELETE /pet-diaries/d1/delete-for-me" in lines())
        assertNull(viewModel.state.value.selectedDiary)
        assertEquals("日记已删除。", viewModel.state.value.noticeMessage)
    }
}
