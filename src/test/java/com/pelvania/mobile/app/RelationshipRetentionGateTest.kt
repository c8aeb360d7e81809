/*
 * Renders RelationshipRetentionGate for an ended relationship that is waiting for a feature
 * selection, and collects every confirmed set. Toggling 保留同拍 on and off again leaves only 共读记录
 * checked. The two-step confirmation, 确认 then 确认提交, must then submit exactly that set, and only
 * once.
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
class RelationshipRetentionGateTest {
    @Test
    fun pendingClosureSubmitsTheCheckedFeaturesAfterConfirmation() {
        val confirmed = mutableListOf<Set<RelationshipRetentionFeature>>()
        val state = RelationshipRetentionState(
            accountId = "acc", relationshipSpaceId = "space-1", endedAt = "2026-12-01T00:00:00Z",
            phase = RelationshipRetentionPhase.PENDING_SELECTION, serverStateHydrated = true,
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { RelationshipRetentionGate(state = state, onConfirmed = { confirmed += it }) }
        activity.clickComposeNode("保留同拍")
        activity.clickComposeNode("保留共读记录")
        // The second tap unchecks 同拍 again.
        activity.clickComposeNode("保留同拍")
        activity.clickComposeNode("确认")
        activity.clickComposeNode("确认提交")
        // One callback, holding CO_READING alone.
        assertEquals(listOf(setOf(RelationshipRetentionFeature.CO_READING)), confirmed)
    }
}
