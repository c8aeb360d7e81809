/*
 * Robolectric tests for three editor actions on a journal page. The first chains
 * begin-text-editing, a text update and the toolbar save against a loopback backend. It checks the
 * POST body, the remote id handed back through the saved callback, the cache's sync state, and
 * that editing ends. The second renders a page holding one brush stroke to a bitmap and samples
 * pixels on and off the stroke. The third feeds a PNG file through the image picker action and
 * checks the stored file, the image's aspect ratio, its selection and the copying flag.
 */
package com.pelvania.mobile.handbook.journal

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelvania.mobile.testing.LoopbackBackend
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode gives real bitmap drawing and PNG encoding, which the export and picker
 * tests read pixels and bytes from.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditScreenActionsTest {
    @Test
    fun typedTextIsSavedThroughTheToolbarAndPostedToTheHandbookBackend() = runBlocking {
        LoopbackBackend(
            "acc",
            mapOf(
                "GET /spaces/current" to """{"id":"s1"}""",
                "GET /relationship-handbook?spaceId=s1" to """{"pages":[]}""",
                "POST /relationship-handbook/pages" to """{"page":{"id":"r1"}}""",
            ),
        ).use { server ->
            val cache = PageRepository()
            val repository = SharedJournalRepository(
                currentSessionReader = { server.session },
                apiClient = server.apiClient,
                localCache = cache,
                currentSpaceIdReader = { "s1" },
            )
            // These states are shared by all three actions. Begin puts a new text element into
            // editing, the update callback replaces it, and the save reads page and editing and
            // leaves editing null when done.
            val page = mutableStateOf(JournalPage(ownerAccountId = "acc", spaceId = "s1"))
            val persisted = mutableStateOf(page.value)
            val editing = mutableStateOf<PageElement.TextElement?>(null)
            val selected = mutableStateOf<String?>(null)
            val cursor = mutableStateOf<JournalTextCursorRequest?>(null)
            val undo = mutableStateOf(emptyList<JournalPage>())
            val redo = mutableStateOf(emptyList<JournalPage>())
            val unsaved = mutableStateOf(false)
            val lifecycle = JournalEditorLifecycleToken().apply { attach(true) }
            val surface = mutableStateOf(true)
            val active = LatestSurfaceActive(lifecycle, surface)
            val snackbar = SnackbarHostState()
            val saved = mutableListOf<JournalPage>()

            // coroutineScope waits for every coroutine the actions launch into this scope, so the
            // assertions below see a finished save. The 20 second timeout bounds that wait.
            withTimeout(20_000) {
                coroutineScope {
                    BeginTextEditingAction(
                        JournalRecentTextStyle(), "acc", editing, {}, page, cursor, undo, redo, unsaved, repository, selected,
                        lifecycle, surface, this, active, snackbar, mutableStateOf("NONE"), mutableStateOf(0L),
                        mutableStateOf(false), mutableStateOf(false),
                    ).invoke()
                    // editing.value!! relies on BeginTextEditingAction having put a text element
                    // into editing. copy changes only the text of that element.
                    TextElementUpdateCallback({}, repository, "acc", {}, editing, page, unsaved)
                        .invoke(editing.value!!.copy(text = "今天去看海"))
                    EmbeddedToolbarSaveAction(
                        this, mutableStateOf(false), mutableIntStateOf(0), active, Mutex(), mutableStateOf(0L),
                        mutableStateOf(null), "acc", {}, editing, page, cursor, undo, redo, unsaved, repository, selected,
                        lifecycle, surface, snackbar, Mutex(), { saved += it }, persisted, {},
                    ).invoke()
                }
            }

            // The method filter with single() asserts that exactly one POST was made among all
            // requests.
            val post = server.requests.single { it.method == "POST" }
            assertEquals("/relationship-handbook/pages", post.path)
            assertTrue(post.body.contains("今天去看海"))
            // "r1" is the page id in the POST route's reply, which the save hands to the saved
            // callback.
            assertEquals("r1", saved.single().remotePageId)
            // single() also shows that the save left exactly one page in the cache.
            assertEquals(JournalSyncState.SYNCED, cache.latestPages().single().syncState)
            assertEquals(null, editing.value)
        }
    }

    @Test
    fun exportRendersThePageStrokesOverItsPaper() = runBlocking {
        // The stroke runs level at local y 20, from x 0 to 200, in a box placed at (100, 100) with
        // a stroke width of 20. So on the page it lies around y 120, between x 100 and 300.
        val stroke = PageElement.BrushElement(
            ownerAccountId = "acc", x = 100f, y = 100f, width = 200f, height = 40f,
            points = listOf(JournalStrokePoint(0f, 20f), JournalStrokePoint(200f, 20f)), strokeWidth = 20f,
        )
        val page = JournalPage(backgroundType = JournalBackgroundType.BLANK, canvasWidth = 400f, canvasHeight = 400f, elements = listOf(stroke))
        val colors = JournalExportColors(
            surface = Color.WHITE, surfaceContainerLowest = Color.WHITE, surfaceContainerHigh = Color.LTGRAY,
            outlineVariant = Color.GRAY, onSurface = Color.BLACK, onSurfaceVariant = Color.DKGRAY, primary = Color.BLUE,
            secondary = Color.GREEN, tertiary = Color.MAGENTA, error = Color.RED,
        )
        val repository = SharedJournalRepository(
            apiClient = com.pelvania.mobile.auth.NativeAuthApiClient(baseUrlProvider = { "http://127.0.0.1:9" }, endpointIdProvider = { "e" }),
            localCache = PageRepository(),
        )

        // The output size matches the 400 by 400 canvas of the page.
        val bitmap = JournalBitmapExporter.render(RuntimeEnvironment.getApplication(), page, repository, colors, 400, 400, 1f)

        assertEquals(400, bitmap.width)
        // (200, 300) lies far below the stroke on blank paper, so it must keep the white surface
        // colour.
        assertEquals(Color.WHITE, bitmap.getPixel(200, 300))
        // (200, 120) is on the stroke's centre line, so it must differ from the paper.
        assertNotEquals(Color.WHITE, bitmap.getPixel(200, 120))
    }

    @Test
    fun aPickedImageIsCopiedIntoTheAppAndPlacedAtItsProportionsAndSelected() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Maps the png extension to image/png, which the placed image's mimeType is checked
        // against.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // A 200 by 100 bitmap gives the 2:1 ratio checked below.
        val source = java.io.File(app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val page = mutableStateOf(JournalPage(ownerAccountId = "acc", spaceId = "s1"))
        val selected = mutableStateOf<String?>(null)
        // copying starts as true so the test can see the action clear it.
        val copying = mutableStateOf(true)
        val repository = SharedJournalRepository(
            apiClient = com.pelvania.mobile.auth.NativeAuthApiClient(baseUrlProvider = { "http://127.0.0.1:9" }, endpointIdProvider = { "e" }),
            localCache = PageRepository(),
        )

        EditImagePickerAction(
            { true }, app, Uri.fromFile(source), SnackbarHostState(), null, page.value, PendingInsert(10f, 20f), "acc", page,
            mutableStateOf(false), mutableStateOf(emptyList()), mutableStateOf(emptyList()), mutableStateOf(false), {}, repository, selected,
            mutableStateOf(null), mutableStateOf(0L), mutableStateOf(false), mutableStateOf(false), copying,
        ).invoke(this)

        val image = page.value.elements.single() as PageElement.ImageElement
        assertEquals("image/png", image.mimeType)
        // Comparing bytes, not uris, checks the content of the file the element points at against
        // the source file.
        assertArrayEquals(source.readBytes(), java.io.File(Uri.parse(image.uri).path!!).readBytes())
        // A width over height of 2, within 0.01, keeps the picture's 200:100 proportions.
        assertEquals(2f, image.width / image.height, 0.01f)
        assertEquals(image.id, selected.value)
        assertFalse(copying.value)
    }
}
