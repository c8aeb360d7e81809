/*
 * Tests the swipe-back layout's predictive back handling and its release decision. A helper lays
 * out a 1000 by 2000 layout with a page view, optionally over an underlay view. External back
 * progress moves the page by progress times width, and a commit runs the callback. Progress is
 * refused with no underlay or with swiping disabled. resolveSwipeBackDismissal is checked for
 * fling and position cases.
 */
package com.pelvania.mobile.swipeback

import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwipeBackLayoutTest {
    private fun layout(withUnderlay: Boolean): Pair<SwipeBackLayout, View> {
        val context = RuntimeEnvironment.getApplication()
        val page = View(context)
        val root = SwipeBackLayout(context).apply {
            // Zero minimum and maximum settle durations make settling finish at once, so
            // translations can be asserted right after the calls.
            settleConfig = SwipeBackSettleConfig(minSettleDurationMs = 0L, maxSettleDurationMs = 0L)
            // The underlay is added first, so the page ends up as the top child.
            if (withUnderlay) addView(View(context))
            addView(page)
            measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 2000)
        }
        return root to page
    }

    @Test
    fun predictiveBackMovesPageAndCommitRunsCallback() {
        val (root, page) = layout(withUnderlay = true)
        assertTrue(root.setExternalBackProgress(0.4f))
        // Progress 0.4 times width 1000 gives a 400 px translation.
        assertEquals(400f, page.translationX)
        var committed = false
        root.finishExternalBackProgress(commit = true) { committed = true }
        assertTrue(committed)
        // A commit moves the page a full width, to 1000, off the right edge.
        assertEquals(1000f, page.translationX)
    }

    @Test
    fun progressIsRefusedWithoutUnderlayOrWhenDisabled() {
        assertFalse(layout(withUnderlay = false).first.setExternalBackProgress(0.4f))
        val (root, page) = layout(withUnderlay = true)
        root.setSwipeEnabled(false)
        assertFalse(root.setExternalBackProgress(0.4f))
        assertEquals(0f, page.translationX)
    }

    @Test
    fun releaseCommitsByFlingOrPosition() {
        // A rightward fling of 950 dismisses even at left 10.
        assertTrue(resolveSwipeBackDismissal(left = 10, width = 1000, xVelocity = 950f))
        // A leftward fling of -950 keeps the page even at left 900.
        assertFalse(resolveSwipeBackDismissal(left = 900, width = 1000, xVelocity = -950f))
        // With no velocity, position decides. 400 of 1000 dismisses and 300 does not, so the
        // cut-off lies between 30 and 40 percent of the width.
        assertTrue(resolveSwipeBackDismissal(left = 400, width = 1000, xVelocity = 0f))
        assertFalse(resolveSwipeBackDismissal(left = 300, width = 1000, xVelocity = 0f))
        // A zero width never dismisses, even with a fast fling.
        assertFalse(resolveSwipeBackDismissal(left = 300, width = 0, xVelocity = 5000f))
    }
}
