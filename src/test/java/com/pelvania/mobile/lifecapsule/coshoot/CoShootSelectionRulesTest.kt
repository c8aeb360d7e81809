/*
 * Checks the co-shoot selection rules against a clock fixed at 14:30 in the business zone: which
 * date and hour start out selected, and which dates may be picked given today's capture hours and
 * the set of past dates with content.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoShootSelectionRulesTest {
    private val today = LocalDate.of(2026, 12, 16)
    // 06:30 UTC is 14:30 in the business zone.
    private val clock = Clock.fixed(Instant.parse("2026-12-16T06:30:00Z"), CO_SHOOT_BUSINESS_ZONE)

    @Test
    fun initialSelectionPrefersTheLatestOpenCaptureHourThenContent() {
        // With hours 9, 14 and 20 at 14:30, the expected pick is 14, the latest hour that has
        // already opened, not the earlier 9 or the still-closed 20.
        assertEquals(CoShootSelection(today, 14), initialCoShootSelection(today, listOf(9, 14, 20), emptyMap(), clock))
        // Neither 20 nor 22 has opened at 14:30, and the expected pick is 20, the first of them.
        assertEquals(CoShootSelection(today, 20), initialCoShootSelection(today, listOf(20, 22), emptyMap(), clock))
        val older = today.minusDays(3)
        // With no capture hours today, the older date with content is expected, at hour 8 from its
        // listed hours 8 and 2.
        assertEquals(CoShootSelection(older, 8), initialCoShootSelection(today, emptyList(), mapOf(older to listOf(8, 2)), clock))
        // With no hours and no content at all, the expected fallback is today at hour 0.
        assertEquals(CoShootSelection(today, 0), initialCoShootSelection(today, emptyList(), emptyMap(), clock))
    }

    @Test
    fun onlyPastDatesWithContentOrTodayWithACaptureHourAreSelectable() {
        val content = setOf(today.minusDays(1))
        assertTrue(canSelectCoShootDate(today, today, emptySet(), listOf(14)))
        // Hour 24 lies outside 0..23, so it does not count as a capture hour for today.
        assertFalse(canSelectCoShootDate(today, today, emptySet(), listOf(24)))
        assertTrue(canSelectCoShootDate(today.minusDays(1), today, content, emptyList()))
        // A past date without content is refused, even when today has capture hours.
        assertFalse(canSelectCoShootDate(today.minusDays(2), today, content, listOf(14)))
        // A future date is refused even when it is listed as having content.
        assertFalse(canSelectCoShootDate(today.plusDays(1), today, content + today.plusDays(1), listOf(14)))
    }
}
