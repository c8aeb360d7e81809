/*
 * Runs the co-shoot view model and caption editor under Robolectric. The first test stages a
 * capture in the repository, loads the scope through the factory-built model and reads the
 * resulting state. The second test composes the caption editor, finds the Compose root inside the
 * dialog it opens, and checks that its one editable node has focus.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CoShootViewModelTest {
    @Test
    fun loadingAScopeShowsItsStagedCaptureAndADateWithContent() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // A single-participant scope on the personal life-capsule scope id of account acc-2.
        val scope = CoShootScope("acc-2", personalLifeCapsuleScopeId("acc-2"), participantMode = CoShootParticipantMode.SINGLE)
        val key = CoShootSlotKey(LocalDate.of(2026, 12, 1), 8, CoShootOwner.SELF)
        // The capture is staged for the same scope and slot key that the model later loads, so
        // that slot must come back with content.
        CoShootRepository.fromContext(app).stageCapture(scope, key, byteArrayOf(1, 2), "video/mp4", "c.mp4", 2)
        // The scope provider always returns the same scope, so onScopeChanged and load both see
        // it.
        val model = CoShootViewModel.factory(app, scopeProvider = { scope })
            .create(CoShootViewModel::class.java)

        model.onScopeChanged(scope)
        // The load finishes on the main thread, which this test runs on, so its looper is turned.
        val load = model.load(scope)
        // The loop polls every 20 ms and idles the main looper on each pass, so the posted
        // completion runs and isActive turns false; without idling, the job could not finish on
        // this thread.
        while (load.isActive) { Thread.sleep(20); ShadowLooper.idleMainLooper() }

        val state = model.state.value
        assertEquals(scope, state.scope)
        // getValue throws if the loaded state has no entry for the staged key.
        assertTrue(state.slots.getValue(key).hasRenderableContent)
        assertTrue(key.date in state.datesWithContent)
        // A capture can't begin while the server gave no capture hours.
        assertEquals(false, model.beginCapture(key))
    }

    @Test
    fun openingTheCaptionEditorFocusesItsField() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The editor is composed for 2026-12-01 at hour 8 with empty text and no-op callbacks.
        activity.setContent { CoShootCaptionEditor(LocalDate.of(2026, 12, 1), 8, "", false, null, {}, {}, {}) }
        // Idling the looper lets the composition run and the dialog appear before the view tree is
        // searched.
        ShadowLooper.idleMainLooper()

        fun views(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
        fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
        // The editor draws inside a dialog window, so the search starts from the latest dialog's
        // decor view; single() fails if that window holds no Compose root or more than one.
        val root = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<ViewRootForTest>().single()
        // The unmerged tree keeps the text field's own config; the field is the only node that
        // carries EditableText.
        val field = nodes(root.semanticsOwner.unmergedRootSemanticsNode).single { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        assertEquals(true, field.config.getOrNull(SemanticsProperties.Focused))
    }
}
