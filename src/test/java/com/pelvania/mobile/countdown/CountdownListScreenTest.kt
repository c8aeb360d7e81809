package com.pelvania.mobile.countdown

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CountdownListScreenTest {
    @Test
    fun swipedRowUncoversBinThatDeletesCountdown() {
        val repository = RoomCountdownRepository.fromContext(RuntimeEnvironment.getApplication(), "list-swipe")
        val id = runBlocking { repository.insert(CountdownEvent(title = "旅行", targetDate = LocalDate.now().plusDays(3), createdTime = 1, isShared = false, yearlyReminder = false, hundredDayReminder = false)) }
        val opened = mutableListOf<Long>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CountdownListScreen(CountdownViewModel(repository), onBack = {}, onOpenCountdownDetail = { opened += it }, onCreateCountdown = {}) }
        val bin = activity.binCenter()

        // Closed, the row covers its bin: a tap there opens the countdown.
        activity.drag(bin, bin)
        assertEquals(listOf(id), opened)
        // Swiped toward the start, the row stays open over its bin, and the bin deletes it.
        activity.drag(bin, Offset(bin.x / 4, bin.y))
        activity.drag(bin, bin)
        // The delete runs on Room's executor.
        fun remaining() = runBlocking { repository.observeEvents().first() }
        repeat(50) { if (remaining().isNotEmpty()) Thread.sleep(20).also { shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(20)) } }
        assertEquals(emptyList<CountdownEvent>(), remaining())
        assertEquals(listOf(id), opened)
    }

    /** Waits for the row's bin and gives its centre in window coordinates. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun Activity.binCenter(): Offset {
        fun views(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())
        fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::nodes)
        return (0 until 50).firstNotNullOf { attempt ->
            if (attempt > 0) Thread.sleep(20)
            // Frames only run as the looper's clock moves; nothing draws here, so layout is asked for.
            shadowOf(mainLooper).idleFor(Duration.ofMillis(20))
            views(window.decorView).filterIsInstance<ViewRootForTest>().onEach { it.measureAndLayoutForTest() }.flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }
                .firstOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("删除") == true }
                ?.boundsInWindow?.center
        }
    }

    /** A finger put down at [from], moved to [to] in ten steps and lifted; then the row's animation runs out. */
    private fun Activity.drag(from: Offset, to: Offset) {
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset, step: Int) {
            val event = MotionEvent.obtain(downTime, downTime + step * 10L, action, at.x, at.y, 0)
            window.decorView.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, from, 0)
        for (step in 1..10) send(MotionEvent.ACTION_MOVE, from + (to - from) * (step / 10f), step)
        send(MotionEvent.ACTION_UP, to, 11)
        Thread.sleep(20)
        shadowOf(mainLooper).idleFor(Duration.ofSeconds(1))
    }
}
