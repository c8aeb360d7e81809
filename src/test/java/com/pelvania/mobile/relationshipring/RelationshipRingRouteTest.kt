/*
 * Runs the relationship ring route composable under Robolectric against a loopback backend. A view
 * model is registered in the activity's store under a key, and the route is then shown with
 * matching account, space and epoch. The test waits for loading to end, then checks the single
 * request the backend logged and the view model's resulting level and error.
 */
package com.pelvania.mobile.relationshipring

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelationshipRingRouteTest {
    @Test
    fun boundRouteLoadsItsLevelAndDateThroughTheViewModel() = LoopbackBackend("acc-1").use { backend ->
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val store = backend.sessionStore(activity)
        val repository = RelationshipRingRepository(store::read, store::save, api = NativeRelationshipRingApiClient(backend.apiClient))
        // The account, space and epoch here match the route arguments below, so the route resolves
        // to this instance in the store.
        val key = relationshipRingViewModelKey("acc-1", "s1", null, "2", null)
        // The unconfined dispatcher runs repository work inline on the calling thread.
        val viewModel = ViewModelProvider(activity.viewModelStore, RelationshipRingViewModel.factory(repository, Dispatchers.Unconfined))
            .get(key, RelationshipRingViewModel::class.java)
        activity.setContent {
            RelationshipRingRoute(
                currentAccountId = "acc-1", relationshipBound = true, activeRelationshipSpaceId = "s1",
                relationshipLifecycleEpoch = "2", targetDate = "2026-03-01", targetLevel = "month",
            )
        }
        shadowOf(activity.mainLooper).idle()
        // Polls at most 100 times with a 20 ms sleep between polls, so the wait is about two
        // seconds beyond looper time.
        repeat(100) { if (viewModel.state.value.loading) { shadowOf(activity.mainLooper).idle(); Thread.sleep(20) } }
        // With no segment id, the unsegmented ring path is requested, carrying the route's level
        // and date.
        assertEquals(listOf("GET /relationship-ring?viewLevel=month&anchorDate=2026-03-01"), backend.lines)
        // The "{}" answer is no ring, so the screen gets the view model's failure message.
        assertEquals(RelationshipRingRemoteViewLevel.MONTH to "关系年轮暂时加载失败，请稍后再试。", viewModel.state.value.let { it.selectedLevel to it.errorMessage })
    }
}
