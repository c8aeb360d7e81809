/*
 * Drives the contract screen and its view model on Robolectric against a LoopbackBackend, then
 * compares the exact request lines the backend records. The backend returns one card with one
 * acquisition for card-detail paths and an empty object for every other path. A single view model
 * runs on Dispatchers.Unconfined over a repository whose requestCall sends GET through
 * getAuthorizedJson and every other method through postAuthorizedJson. Both the composed screen
 * set up by show() and the direct action calls use that one view model. awaitLine polls the
 * recorded lines while idling the main looper, so a request sent after an action returns is still
 * caught.
 */
package com.pelvania.mobile.plan

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.recyclerview.widget.RecyclerView
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.Dispatchers
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PelvaniaContractScreenTest {
    /**
     * Every path that is not a card detail gets "{}". That includes the duo POSTs, whose replies
     * these tests never inspect.
     */
    private val backend = LoopbackBackend("acc-1") { request ->
        if (!request.path.startsWith("/pelvania-contract/cards/")) return@LoopbackBackend "{}"
        // The image URL is built from the request's Host header, so it points back at this same
        // loopback server whatever port it bound.
        val image = "http://${request.headers["host"]}/c1.png"
        val acquisition = """{"acquisitionId":"a1","cardDesignId":"card-1","rarity":"rare","themeId":null,"cardTitle":"晨光",
            "imageUrl":"$image","sourceTaskTitle":"早睡","sourceTaskKind":"one_off","sourceTaskCreatedAt":"2026-01-01T00:00:00Z",
            "sourceTaskCompletedAt":"2026-01-02T00:00:00Z","acquiredAt":"2026-01-02T00:00:00Z"}"""
        """{"cardDesignId":"card-1","rarity":"rare","theme":null,"cardTitle":"晨光","imageUrl":"$image",
            "backgroundStory":"第一缕光的故事","acquisitions":[$acquisition]}"""
    }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * The mirror read is copied with accountId "acc-1", which matches the account passed to the
     * screen in show().
     */
    private val viewModel = PelvaniaContractViewModel(
        PelvaniaContractRepository(
            currentSessionReader = backend.sessionStore(activity)::read,
            requestCall = { session, request ->
                if (request.method == "GET") backend.apiClient.getAuthorizedJson(session, request.path, request.headers)
                else backend.apiClient.postAuthorizedJson(session, request.path, request.body!!, request.headers)
            },
            relationshipMirrorReader = { backend.mirror.read().copy(accountId = "acc-1") },
        ),
        Dispatchers.Unconfined,
    )

    @After
    fun stop() = backend.close()

    private fun awaitLine(part: String): String {
        // Makes up to 100 rounds. Each round advances the looper by 50 ms, returns the first
        // recorded line that contains part, and otherwise sleeps 20 ms.
        repeat(100) { settle(); backend.lines.firstOrNull { part in it }?.let { return it }; Thread.sleep(20) }
        // On timeout it returns every recorded line plus the feedback message, so the failing
        // assertEquals shows what was actually sent and any error the view model reported.
        return backend.lines.toString() + viewModel.state.value.feedbackMessage
    }

    /**
     * Advances the Robolectric main looper by 50 ms of virtual time, so delayed posts and
     * recompositions run.
     */
    private fun settle() = shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(50))

    /**
     * The navigate lambda writes the new route into the returned state and answers true, so the
     * screen recomposes on whatever route it asks for.
     */
    private fun show(route: PelvaniaContractRoute) = mutableStateOf(route).also { current ->
        activity.setContent {
            PelvaniaContractScreen(current.value, PelvaniaContractRouteRequest(), true, "acc-1", { current.value = it; true }, { true }, viewModel = viewModel)
        }
        // Runs the first composition before the caller goes on to look for views.
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun duoInvitationAndTerminationDecisionsReachTheServer() {
        PelvaniaAcceptInvitation(viewModel)("inv-1")
        PelvaniaConfirmTermination(viewModel)("term-1")
        viewModel.requestDuoTermination("task-1")
        assertEquals("POST /pelvania-contract/duo/invitations/inv-1/decisions {\"decision\":\"accept\"}", awaitLine("/invitations/"))
        assertEquals("POST /pelvania-contract/duo/termination-requests/term-1/decisions {\"decision\":\"confirm\"}", awaitLine("/termination-requests/"))
        assertEquals("POST /pelvania-contract/duo/tasks/task-1/termination-requests {}", awaitLine("/tasks/task-1/"))
        // Every recorded request must carry relationship space "s1".
        assertTrue(backend.requests.all { it.headers["x-pelvania-relationship-space-id"] == "s1" })
    }

    @Test
    fun choosingACardBackInTheDrawGridCommitsThatSlot() {
        show(PelvaniaContractRoute.DRAW)
        // Puts the draw state straight into ReadyToChoose for reward "rc-1". Five settle rounds
        // then let the grid compose.
        viewModel._state.value = viewModel._state.value.copy(drawState = PelvaniaContractDrawState.ReadyToChoose("task-1", "rc-1", emptyList()))
        repeat(5) { settle() }
        // Searches the view tree depth-first and returns the first RecyclerView it finds.
        fun grid(view: View): RecyclerView? = view as? RecyclerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { grid(group.getChildAt(it)) } }
        val g = grid(activity.window.decorView)!!
        // The grid's pending layout pass (the adapter rebinding its six cards) is run by hand.
        g.measure(View.MeasureSpec.makeMeasureSpec(g.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        g.layout(g.left, g.top, g.right, g.top + g.measuredHeight)
        // Clicks child index 2, the third card back. The expected body holds cardBackSlot 3, so
        // slots are numbered from one.
        g.getChildAt(2).performClick()
        assertEquals("POST /pelvania-contract/rewards/rc-1/draws {\"cardBackSlot\":3}", awaitLine("/draws"))
    }

    @Test
    fun selectingAPackAssetOpensItsDetailAndLoadsTheServerCard() {
        val selected = mutableStateOf<String?>(null)
        var opened: PelvaniaContractRoute? = null
        // The navigate lambda records the route it is given and answers true; selected receives
        // the chosen asset id.
        SelectAssetAction(viewModel, selected, PelvaniaContractRoute.PACK) { opened = it; true }("card-1")
        assertEquals("GET /pelvania-contract/cards/card-1", awaitLine("/cards/"))
        // Waits up to 100 × 20 ms for cardDetailLoading to clear before reading the detail.
        repeat(100) { if (viewModel.state.value.cardDetailLoading) Thread.sleep(20) }
        // Selecting a pack asset must both navigate to ASSET_DETAIL and store "card-1" as the
        // selection.
        assertEquals(PelvaniaContractRoute.ASSET_DETAIL to "card-1", opened to selected.value)
        val detail = checkNotNull(viewModel.state.value.cardDetail) { viewModel.state.value.toString() }
        assertEquals(Triple("晨光", PelvaniaContractRarity.RARE, "第一缕光的故事"), Triple(detail.title, detail.rarity, detail.story))
    }
}
