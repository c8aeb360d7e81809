/*
 * Checks CoShootExporter.export for a day with one slot. On success, the rendered bytes go to a
 * MediaStore video row, progress ends at 1, and no co-shoot-export- work files remain in the
 * cache. A scope provider that returns a different relationship epoch partway through makes export
 * return false without inserting a row. Both tests share one state: a confirmed SELF slot at hour
 * 9 whose local file holds three known bytes.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.ContentUris
import android.provider.MediaStore
import com.pelvania.mobile.app.listenBondCoreColors
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoShootExporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val day = LocalDate.of(2026, 12, 16)
    /**
     * The slot key at hour 9 matches selectedHour and orderedHours in the state, so the day has
     * exactly one slot to render.
     */
    private val key = CoShootSlotKey(day, 9, CoShootOwner.SELF)
    private val clip = File(app.cacheDir, "slot.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    private val state = CoShootUiState(
        participantMode = CoShootParticipantMode.SINGLE, viewMode = CoShootViewMode.DAY, businessToday = day,
        selectedDate = day, selectedHour = 9, orderedHours = listOf(9),
        slots = mapOf(key to CoShootSlotState(key, CoShootSlotStatus.CONFIRMED, caption = "早安", localUri = clip.path)),
    )

    @Test
    fun theDayIsRenderedAndSavedToThePhone() = runBlocking {
        val gallery = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        val progress = mutableListOf<Float>()

        // export returns true when the day was saved. Progress values are collected to check the
        // final value.
        assertTrue(CoShootExporter(app).export(state, listenBondCoreColors(false), onProgress = { progress += it }))

        assertEquals(1f, progress.last())
        // With one slot, the saved video holds the clip's three bytes unchanged.
        assertEquals(listOf<Byte>(1, 2, 3), gallery.toByteArray().toList())
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("同拍-"))
        // Temporary export files must be removed once the save finishes.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("co-shoot-export-") })
    }

    @Test
    fun aScopeChangeDuringTheRenderStopsTheExportUnsaved() = runBlocking {
        val scope = CoShootScope("acc-1", relationshipSpaceId = "space-1", relationshipLifecycleEpoch = "1", participantMode = CoShootParticipantMode.COUPLE)
        var reads = 0
        // The first read returns the original scope and every later read returns epoch "2". The
        // exporter's scope check therefore fails after rendering has started.
        val exporter = CoShootExporter(app) { if (reads++ == 0) scope else scope.copy(relationshipLifecycleEpoch = "2") }

        // The state's scope matches the first read, so only the later change can stop the export.
        assertFalse(exporter.export(state.copy(scope = scope), listenBondCoreColors(false)))
        assertTrue(shadowOf(app.contentResolver).insertStatements.isEmpty())
    }
}
