/*
 * Renders HomeScreen in a Robolectric ComponentActivity and checks that routeSurfaceActive
 * controls both snapshot loading and the album callback. show() builds a HomeViewModel over a
 * HomeRepository whose session and snapshot come from lambdas. It pauses the choreographer and
 * then pumps the main looper a fixed number of frames before any assertion reads view-model state
 * or the view tree.
 */
package com.pelvania.mobile.home

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthStage
import com.pelvania.mobile.home.hero.HeroSceneView
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val session = NativeAuthSessionSnapshot(
        baseUrl = "https://api.test", accessToken = "tok", refreshToken = "r", accountId = "acc",
        endpointId = "e", expiresAt = "", refreshExpiresAt = "", authStage = NativeAuthStage.COMPLETE, rawJson = "{}",
    )

    /**
     * Depth-first search of the view tree. It finds views that Compose hosts, such as
     * HeroSceneView, which the semantics tree would not expose.
     */
    private fun View.contains(type: Class<*>): Boolean =
        type.isInstance(this) || (this is ViewGroup && (0 until childCount).any { getChildAt(it).contains(type) })

    private fun show(active: Boolean, onAlbum: () -> Unit): Pair<ComponentActivity, HomeViewModel> {
        val repository = HomeRepository(
            currentSessionReader = { session },
            getHomeSnapshotCall = { HomeMirrorSnapshot(presence = "online") },
        )
        // With an Unconfined dispatcher, the repository call runs on the calling thread, with no
        // separate thread to wait on.
        val viewModel = HomeViewModel(repository, Dispatchers.Unconfined)
        // The hero's frame loop never ends; an unpaused choreographer advances the clock on each frame, so idle() would spin.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { HomeScreen(viewModel = viewModel, routeSurfaceActive = active, onOpenMemoryAlbum = onAlbum) }
        // Each round gives 10 ms of wall-clock time and then runs 16 ms of looper time, so 20
        // rounds advance about 320 ms of frames.
        repeat(20) { Thread.sleep(10); shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(16)) }
        return activity to viewModel
    }

    @Test
    fun activeHomeLoadsSnapshotShowsHeroAndOpensAlbum() {
        var opened = 0
        val (activity, viewModel) = show(active = true) { opened++ }
        // Presence comes from the fake snapshot. A false busy flag means the load finished within
        // the pumped frames.
        assertEquals("online", viewModel.state.value.presence)
        assertFalse(viewModel.state.value.busy)
        // The hero is a real Android view inside the composition, so it is found by walking the
        // decor view.
        assertTrue(activity.window.decorView.contains(HeroSceneView::class.java))
        activity.clickComposeNode("回忆册")
        assertEquals(1, opened)
    }

    @Test
    fun inactiveHomeNeitherLoadsNorOpens() {
        var opened = 0
        val (activity, viewModel) = show(active = false) { opened++ }
        // Inactive: no load ran, so presence is still null, and the same label's click never
        // reaches onOpenMemoryAlbum.
        assertEquals(null, viewModel.state.value.presence)
        activity.clickComposeNode("回忆册")
        assertEquals(0, opened)
    }
}
