package com.pelvania.mobile.records

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.testing.LoopbackBackend
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WorldFeedScreenTest {
    @Test
    fun theFeedHeaderOpensTheComposer() {
        LoopbackBackend("acc-1").use { server ->
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { WorldFeedScreen(accountId = "acc-1", session = server.session, personalMode = true) }

            activity.clickComposeNode("新建动态")

            assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
        }
    }
}
