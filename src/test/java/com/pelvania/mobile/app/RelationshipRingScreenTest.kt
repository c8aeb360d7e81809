/*
 * Renders RelationshipRingScreen with year curves for 2025 and 2026 and checks two things. The 月
 * chip must report its level through onLevelSelected. The previous-period arrow must move the ring
 * to the other curve. curve builds a single SETLOG dimension whose two value labels embed the
 * curve id, so the text on screen shows which curve is displayed.
 */
package com.pelvania.mobile.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelationshipRingScreenTest {
    /**
     * periodLabel is the first four characters plus 年, e.g. "2025-01-01" gives "2025年"; the start
     * also serves as the period end and creation time.
     */
    private fun curve(id: String, start: String, score: Float) = RelationshipRingCurve(
        curveId = id, viewLevel = RelationshipRingViewLevel.YEAR_MONTH, periodLabel = start.take(4) + "年",
        periodStart = start, periodEnd = start, createdAt = start,
        dimensions = listOf(
            RelationshipRingDimensionPoint(
                RelationshipRingDimension.SETLOG,
                RelationshipRingPersonValue(1, score, "A$id"),
                RelationshipRingPersonValue(2, score, "B$id"),
            ),
        ),
    )

    @Test
    fun levelChipsAndPeriodArrowsDriveTheRing() {
        val levels = mutableListOf<RelationshipRingViewLevel>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            RelationshipRingScreen(
                currentDisplayName = "我", currentAvatarUrl = null, counterpartyDisplayName = "你", counterpartyAvatarUrl = null,
                curveSet = RelationshipRingCurveSet(yearCurves = listOf(curve("y25", "2025-01-01", 0.2f), curve("y26", "2026-01-01", 0.8f))),
                activeSurfaceReady = true, isLoading = false, errorMessage = null,
                onLevelSelected = { levels += it }, onRetry = {}, targetDate = "2026-03-01", selectedLevelName = "year",
            )
        }
        activity.clickComposeNode("月")
        // The 月 chip reports MONTH_WEEK, recorded once.
        assertEquals(listOf(RelationshipRingViewLevel.MONTH_WEEK), levels)
        // The previous period shows 2025's ring, whose values are then listed.
        activity.clickComposeNode("上一个周期")
        // The text reads dimension name, then each person's display name with the value label,
        // joined by " · ": 我 with Ay25 and 你 with By25.
        assertEquals(true, activity.hasComposeText("同拍：我 Ay25 · 你 By25"))
    }
}
