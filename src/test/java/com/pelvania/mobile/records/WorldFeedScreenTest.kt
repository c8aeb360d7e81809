/*
 * Tests parts of the world feed screen in a plain ComponentActivity: the feedback card's dismiss
 * button, the header's compose action and paging. Taps go through clickComposeNode by visible text
 * or label. The paging test sets up the key store, the backend system property and the stored
 * session, then runs the looper in rounds while the screen loads.
 */
package com.pelvania.mobile.records

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.PELVANIA_LOCAL_BACKEND_PROPERTY
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.chat.TestAndroidKeyStore
import com.pelvania.mobile.session.SessionMirrorStore
import com.pelvania.mobile.testing.LoopbackBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorldFeedScreenTest {
    @Test
    fun theErrorCardDismissButtonReadsCloseAndDismisses() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var dismissed = 0
        // The dismiss button is expected to carry the label 关闭, and one tap must call onDismiss
        // exactly once.
        activity.setContent { TimelineFeedbackCard("同步失败", "请稍后再试", "重试", onAction = {}, onDismiss = { dismissed++ }) }

        activity.clickComposeNode("关闭")

        assertEquals(1, dismissed)
    }

    @Test
    fun theFeedHeaderOpensTheComposer() {
        LoopbackBackend("acc-1").use { server ->
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent { WorldFeedScreen(accountId = "acc-1", session = server.session, personalMode = true) }

            activity.clickComposeNode("新建动态")

            // The composer opens as a dialog, which Robolectric records as shown.
            assertTrue(ShadowDialog.getShownDialogs().isNotEmpty())
        }
    }

    @Test
    fun reachingTheEndOfTheFeedLoadsTheNextPage() {
        val post = """{"kind":"world_post","id":"p1","post":{"id":"p1","text":"hello","authorActor":"me","createdAt":"2026-12-16T01:00:00Z"}}"""
        // Feed requests without a cursor answer hasMore true with nextCursor c2. Requests with a
        // cursor answer hasMore false, so paging stops after one extra page. Any other path gets
        // an empty object.
        LoopbackBackend("acc-1", respond = { r ->
            if (r.path.startsWith("/world/feed?")) """{"items":[$post],"hasMore":${"cursor" !in r.path},"nextCursor":"c2"}""" else "{}"
        }).use { server ->
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            TestAndroidKeyStore.install()
            System.setProperty(PELVANIA_LOCAL_BACKEND_PROPERTY, server.url)
            NativeAuthSessionStore(SessionMirrorStore.fromContext(activity)).save(server.session)
            activity.setContent { WorldFeedScreen(accountId = "acc-1", session = server.session, personalMode = true) }
            // Ten rounds of 100 ms real time and 400 ms of main-looper time, so the first page
            // loads and the list can reach its end.
            repeat(10) { Thread.sleep(100); shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(400)) }

            System.clearProperty(PELVANIA_LOCAL_BACKEND_PROPERTY)
            // The screen is expected to reach the end of the one-post first page and request the
            // next page with cursor c2.
            assertTrue(server.lines.toString(), server.lines.any { it.startsWith("GET /world/feed?") && "cursor=c2" in it })
        }
    }
}
