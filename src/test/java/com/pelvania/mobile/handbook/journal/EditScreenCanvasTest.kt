/*
 * Drives the editor's canvas actions directly in the first class and the full EditScreen
 * composable in the second. The first class keeps one set of shared states per test instance and
 * runs launched work on an Unconfined scope. Its tests cover tap selection and text editing, a
 * drag through the gesture router that ends as one undo step, and a background pinch in format
 * mode confirmed into the page. The second class clicks labelled nodes in a real activity against
 * a loopback backend. It checks the pages handed to the screen's callbacks and the recorded
 * requests.
 */
package com.pelvania.mobile.handbook.journal

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import com.pelvania.mobile.app.clickComposeNode
import com.pelvania.mobile.app.hasComposeText
import com.pelvania.mobile.testing.LoopbackBackend
import com.pelvania.mobile.auth.NativeAuthApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class EditScreenCanvasTest {
    private val page = mutableStateOf(JournalPage(ownerAccountId = "acc"))
    private val editing = mutableStateOf<PageElement.TextElement?>(null)
    private val selected = mutableStateOf<String?>(null)
    private val tool = mutableStateOf<String?>(JournalEditorTool.NONE.name)
    private val undo = mutableStateOf(emptyList<JournalPage>())
    private val lifecycle = JournalEditorLifecycleToken().apply { attach(true) }
    private val surface = mutableStateOf(true)
    /**
     * Unconfined starts launched work at once in the calling thread, until its first suspension.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private val repository = SharedJournalRepository(
        apiClient = NativeAuthApiClient(baseUrlProvider = { "http://127.0.0.1:9" }, endpointIdProvider = { "e" }),
        localCache = PageRepository(),
    )
    /**
     * A sticker at (100, 100) owned by the test account. Later taps and drags target it by its
     * position and id.
     */
    private val sticker = PageElement.StickerElement(ownerAccountId = "acc", x = 100f, y = 100f, stickerId = "s", label = "s", assetName = "s")

    /**
     * Builds a fresh tap action over the shared states for every tap, so anything carried from one
     * tap to the next lives only in those fields.
     */
    private fun tap(x: Float, y: Float) = RealCanvasTapAction(
        false, "acc", page, null, editing, selected, tool, mutableIntStateOf(0), mutableStateOf(false), {},
        mutableStateOf(null), undo, mutableStateOf(emptyList()), mutableStateOf(false), repository, lifecycle, surface, scope,
        LatestSurfaceActive(lifecycle, surface), SnackbarHostState(), mutableStateOf(0L), mutableStateOf(false), {},
        mutableStateOf(0L), mutableStateOf(JournalBrushHistory()), JournalRecentTextStyle(),
    ).invoke(x, y)

    @Test
    fun tappingOwnTextSelectsItAndTakesItIntoEditing() {
        // The text is owned by "acc", the same account the tap acts as.
        val text = PageElement.TextElement(ownerAccountId = "acc", x = 500f, y = 500f, text = "海边")
        page.value = page.value.copy(elements = listOf(text))

        // Taps a point offset by 50 in each direction from the text's position.
        tap(550f, 550f)

        // The tap that selects the account's own text also hands that same element to editing.
        assertEquals(text.id, selected.value)
        assertEquals(text, editing.value)
    }

    @Test
    fun tappingBlankPaperClearsTheSelectionAndToolWithoutStartingText() {
        page.value = page.value.copy(elements = listOf(sticker))
        // (150, 150) is 50 past the sticker's origin. Selecting the sticker switches the tool to
        // STICKER, which the second tap must reset.
        tap(150f, 150f)
        assertEquals(JournalEditorTool.STICKER.name, tool.value)

        // (900, 1400) is taken as blank paper, away from the only element.
        tap(900f, 1400f)

        assertNull(selected.value)
        assertEquals(JournalEditorTool.NONE.name, tool.value)
        assertNull(editing.value)
    }

    @Test
    fun draggingAnElementMovesItByPageUnitsAsOneUndoStep() {
        page.value = page.value.copy(elements = listOf(sticker))
        // The router sends drag events, by element id, to the handler registered for that id.
        val router = HandnoteGestureRouter()
        val baseline = mutableStateOf<JournalPage?>(null)
        // baseline is shared by the drag handler and the committer; the test checks the outcome
        // only through the page and the undo count.
        val committer = ElementTransformCommitter(
            "acc", {}, baseline, page, mutableStateOf(false), undo, mutableStateOf(emptyList()), lifecycle, repository,
            surface, scope, LatestSurfaceActive(lifecycle, surface), SnackbarHostState(), editing, {},
        )
        router.register(sticker.id, elementDragGestureHandler(sticker.id, baseline, page, committer))
        val dragged = mutableStateOf<String?>(null)
        val hovered = mutableStateOf(false)
        // The trash rectangle lies far below the pointer at (400, 400), so the drag ends away from
        // it and the sticker is kept.
        val trash = Rect(0f, 3000f, 100f, 3100f)

        ElementDragStartHandler(mutableStateOf({ _: PageElement -> }), router, mutableStateOf({ _: Boolean -> }), dragged, hovered)(sticker)
        // A screen delta of (40, 20) at a scale of 2 moves the sticker by (20, 10) page units. It
        // goes from (100, 100) to (120, 110), as asserted below.
        ElementDragUpdateHandler(mutableStateOf(2f), mutableStateOf(Offset.Zero), trash, router, hovered)(sticker, Offset(400f, 400f), Offset(40f, 20f), 0f, 0f)
        // The end handler must clear the dragged id and leave the move committed.
        ElementDragEndHandler(trash, router, mutableStateOf({ _: String -> }), mutableStateOf({ _: Boolean -> }), dragged, hovered)(sticker, Offset(400f, 400f), true)

        val moved = page.value.elements.single()
        assertEquals(120f, moved.x)
        assertEquals(110f, moved.y)
        // The whole drag makes one undo entry, even though it ran through start, update and end
        // handlers.
        assertEquals(1, undo.value.size)
        assertNull(dragged.value)
    }

    @Test
    fun aBackgroundPinchInFormatModeLandsInThePageWhenConfirmed() {
        // Starts from lined paper with no pending background transform.
        val type = mutableStateOf(JournalBackgroundType.LINED)
        val transform = mutableStateOf<JournalBackgroundTransform?>(null)
        val role = mutableStateOf(JournalTextColorRole.ON_SURFACE)
        val active = LatestSurfaceActive(lifecycle, surface)
        // The same two false flags are passed to both the format mode action and the confirm
        // action.
        val brushFlags = List(2) { mutableStateOf(false) }
        EmbeddedToolbarFormatModeAction(
            "acc", scope, null, page, SnackbarHostState(), {}, editing, mutableStateOf(null), undo, mutableStateOf(emptyList()),
            mutableStateOf(false), repository, selected, lifecycle, surface, active, type, transform, role, tool,
            mutableStateOf(0L), brushFlags[0], brushFlags[1],
        ).invoke()
        // The selector records DOT_GRID, which the confirm step must write into the page.
        FormatTypeSelector("acc", tool, page, type).invoke(JournalBackgroundType.DOT_GRID)

        val gestureActive = mutableStateOf(false)
        val local = mutableStateOf(JournalBackgroundTransform())
        val transforming = mutableStateOf(false)
        // onEnd sits in a state, so the finish handler calls whichever callback is current when
        // the gesture ends.
        val onEnd = mutableStateOf<() -> Unit>(RealFinishBackgroundTransformAction(transforming))
        BackgroundTransformStart(mutableStateOf(JournalBackgroundTransform()), mutableStateOf(RealBeginBackgroundTransformAction(transforming)), gestureActive, local)()
        // A pinch at centroid (540, 800) with a pan of (100, 0) and a last argument of 2 must end
        // as scale 2 and offsetX 100, with no Y offset. The scale state passed here holds 1, so
        // the pan goes through unchanged.
        LocalBackgroundTransformUpdate(page, mutableStateOf(1f), local)(Offset(540f, 800f), Offset(100f, 0f), 0f, 2f)
        // The finish hands the local transform to the update action, which stores it in transform.
        BackgroundTransformFinish(mutableStateOf(RealUpdateBackgroundTransformAction("acc", tool, page, transform)), onEnd, gestureActive, local)()

        val saving = mutableStateOf(false)
        ConfirmFormatModeAction(
            "acc", CoroutineScope(Job().apply { cancel() }), tool, page, SnackbarHostState(), type, transform, role, undo,
            mutableStateOf(emptyList()), mutableStateOf(false), {}, repository, mutableStateOf(0L), brushFlags[0], brushFlags[1],
            saving, mutableStateOf(0L), mutableStateOf(null), active, Mutex(), editing, mutableStateOf(null), selected, lifecycle,
            surface, Mutex(), {}, mutableStateOf(page.value),
        ).invoke()

        assertEquals(JournalBackgroundType.DOT_GRID, page.value.backgroundType)
        assertEquals(JournalBackgroundTransform(scale = 2f, offsetX = 100f), page.value.backgroundTransform)
        assertEquals(JournalEditorTool.NONE.name, tool.value)
        // saving reads true because it is set during invoke, and the cancelled scope runs no later
        // step.
        assertEquals(true, saving.value)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditScreenFormatModeTest {
    @Test
    fun thePaperButtonOpensFormatModeAndApplyWritesThePickedPattern() {
        LoopbackBackend("acc", mapOf("GET /spaces/current" to """{"id":"s1"}""")).use { server ->
            val repository = SharedJournalRepository(
                currentSessionReader = { server.session }, apiClient = server.apiClient, localCache = PageRepository(),
                currentSpaceIdReader = { "s1" },
            )
            val changed = mutableListOf<JournalPage>()
            // setup() takes the activity through to resumed, so setContent composes right away.
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent {
                // The page-change callback collects every page the screen reports. The last one
                // must carry the applied paper.
                EditScreen(
                    JournalPage(ownerAccountId = "acc", spaceId = "s1"), repository, "acc", {}, JournalRecentTextStyle(), {}, {}, {},
                    { changed += it }, {}, {}, null, 1, 1, false, false, {}, {}, false,
                    JournalNotebookStyle(Color.White, Color.LightGray, Color.Red),
                )
            }

            // Opens format mode by its label, picks the dot grid paper, then applies it.
            activity.clickComposeNode("纸张")
            activity.clickComposeNode("点阵纸")
            activity.clickComposeNode("应用")
            // Draws the decor view into an offscreen bitmap before the checks.
            activity.window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888)))

            assertEquals(JournalBackgroundType.DOT_GRID, changed.last().backgroundType)
            // The text label must be on screen after apply.
            assertTrue(activity.hasComposeText("文字"))
        }
    }

    @Test
    fun backAfterAddingAStickerSavesThePageRemotelyAndLeaves() {
        // The POST route answers with id "r-1", which the saved callback must report as the remote
        // page id.
        LoopbackBackend("acc", mapOf("GET /spaces/current" to """{"id":"s1"}""", "GET /relationship-handbook" to """{"pages":[]}""", "POST /relationship-handbook/pages" to """{"id":"r-1"}""")).use { server ->
            val repository = SharedJournalRepository(
                currentSessionReader = { server.session }, apiClient = server.apiClient, localCache = PageRepository(),
                currentSpaceIdReader = { "s1" },
            )
            var left = false
            val saved = mutableListOf<JournalPage>()
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent {
                EditScreen(
                    JournalPage(ownerAccountId = "acc", spaceId = "s1"), repository, "acc", {}, JournalRecentTextStyle(), {}, { left = true },
                    { saved += it }, {}, {}, {}, null, 1, 1, false, false, {}, {}, false,
                    JournalNotebookStyle(Color.White, Color.LightGray, Color.Red),
                )
            }

            // Adds a sticker through its toolbar label.
            activity.clickComposeNode("贴纸")
            // The first back clears the sticker's selection, the second saves the page and leaves.
            activity.clickComposeNode("返回")
            activity.clickComposeNode("返回")
            // Polls for at most 200 rounds of 20 ms, idling the main looper each round so posted
            // work can run, until the leave callback has set left.
            repeat(200) { if (!left) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

            assertTrue(left)
            // Exactly one POST was made to the pages path, and its recorded line contains "bqb1".
            assertTrue(server.lines.single { it.startsWith("POST /relationship-handbook/pages") }.contains("bqb1"))
            assertEquals("r-1", saved.last().remotePageId)
        }
    }
}
