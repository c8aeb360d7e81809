package com.pelvania.mobile.petdiary

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PetDiaryViewModelTest {
    private val backend = LoopbackBackend("acc-1") { request ->
        val path = request.path.substringBefore('?')
        if (path.startsWith("/pet-diaries/calendar")) {
            """{"month":"2026-06","timezone":"Asia/Shanghai","weekStartsOn":"sunday","days":[]}"""
        } else {
            """{"diaryProductDate":"2026-06-01","items":[]}"""
        }
    }

    @After
    fun stop() = backend.close()

    @Test
    fun loadingADateFetchesItsMonthAndDayThroughTheDiaryClient() = runBlocking {
        val store = backend.sessionStore(RuntimeEnvironment.getApplication())
        val client = NativeAuthApiClient(baseUrlProvider = { backend.url }, endpointIdProvider = { "ep-1" })
        val repository = PetDiaryRepository(store::read, store::save, dataSource = NativePetDiaryDataSource(client))
        val viewModel = PetDiaryViewModel(repository, Dispatchers.Unconfined)
        viewModel.load(initialDiaryDate = "2026-06-01").join()

        assertEquals(listOf("/pet-diaries/calendar?month=2026-06", "/pet-diaries/day/2026-06-01"), backend.requests.map { it.path })
        val state = viewModel.state.value
        assertEquals(Triple(false, false, "2026-06"), Triple(state.initialLoading, state.loadError, state.selectedMonth))
        assertEquals("2026-06", state.calendar?.month)
    }
}
