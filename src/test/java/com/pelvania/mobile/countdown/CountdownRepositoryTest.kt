/*
 * Checks insert, listing order, the stored filter and delete on a Room-backed
 * RoomCountdownRepository opened under an account name. A fixed today keeps the day counts stable.
 */
package com.pelvania.mobile.countdown

import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CountdownRepositoryTest {
    @Test
    fun createdEventsListUpcomingFirstFilterPersistsAndDeleteRemoves() = runBlocking {
        val repository = RoomCountdownRepository.fromContext(RuntimeEnvironment.getApplication(), "acct-1")
        val today = LocalDate.of(2026, 6, 1)
        val past = repository.insert(CountdownEvent(title = "相识", targetDate = today.minusDays(3), createdTime = 2, isShared = true, yearlyReminder = false, hundredDayReminder = true))
        repository.insert(CountdownEvent(title = "旅行", targetDate = today.plusDays(3), createdTime = 1, isShared = false, yearlyReminder = true, hundredDayReminder = false))

        // Both events are 3 days from today, one ahead and one past; the upcoming one is listed
        // first and is the only one marked as a countdown.
        val listed = sortCountdownEvents(repository.observeEvents().first(), CountdownFilter.ALL, today)
        assertEquals(listOf("旅行" to 3L, "相识" to 3L), listed.map { it.event.title to it.dayCount })
        assertEquals(listOf(true, false), listed.map { it.isCountdown })

        repository.setFilter(CountdownFilter.SHARED)
        assertEquals(CountdownFilter.SHARED, repository.observeFilter().first())
        // Filtering is applied to the presentations rather than by the repository, and only the
        // shared event remains.
        assertEquals(listOf("相识"), filterCountdownPresentations(listed, CountdownFilter.SHARED).map { it.event.title })

        // delete returns the number of rows removed: 1 the first time and 0 once the id is gone.
        assertEquals(1, repository.delete(past))
        assertEquals(0, repository.delete(past))
        assertEquals(listOf("旅行"), repository.observeEvents().first().map { it.title })
    }
}
