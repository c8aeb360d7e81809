package com.pelvania.mobile.lifecapsule

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.json
import backend.str
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewMode
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import com.pelvania.mobile.records.LifeScreenViewModel
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.laidOut
import com.pelvania.mobile.testing.launchBound
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 同拍 and 瞬间 for a bound pair, through MainActivity against the stand-in; the partner acts over HTTP. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LifeJobsTest {
    private val now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
    private val today = now.toLocalDate().toString()
    private val slot = "$today %02d:00".format(now.hour)

    private fun served(match: String) = assertTrue(AppStart.backend.requests().filter { "/life" in it || "/media" in it }.takeLast(6).toString(),
        AppStart.settleUntil { AppStart.backend.requests().any { match in it } })

    private fun Activity.descriptions(): List<String> {
        laidOut()
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
        return views(window.decorView).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }.toList()
    }

    /** The partner's phone films this hour's clip in the pair's space and captions it. */
    private fun Partner.filmClip(spaceId: String, caption: String) {
        val space = mapOf("x-pelvania-relationship-space-id" to spaceId)
        val bytes = json("clip" to caption)
        val intent = call("POST", "/media/upload-intents", json("purpose" to "setlog-clip", "mimeType" to "video/mp4", "sizeBytes" to bytes.toString().toByteArray().size, "spaceId" to spaceId))
        call("PUT", intent.str("uploadUrl")!!.removePrefix(AppStart.backend.url), bytes)
        call("POST", "/media/upload-intents/${intent.str("mediaKey")}/complete", json())
        val session = call("POST", "/life-capsule/setlog/capture-sessions", json("clientSessionId" to "client-p", "mode" to "online", "monotonicMs" to 1), space)
        val item = call("POST", "/life-capsule/setlog/submissions", json("captureSessionId" to session.str("sessionId"), "media" to json("mediaId" to intent.str("mediaKey"), "kind" to "video")), space)["item"] as JsonObject
        call("PATCH", "/life-capsule/setlog/items/${item.str("itemId")}", json("itemId" to item.str("itemId"), "caption" to caption), space)
    }

    @Test
    fun coShootTodayShowsThePartnersClipAndUploadsACapture() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        pair.partner.filmClip(pair.spaceId, "TA的晚霞")
        app.click("同拍")
        served("GET /life-capsule/days/$today?relationshipSegmentId=${pair.spaceId} 200")
        assertTrue(app.descriptions().toString(), AppStart.settleUntil { app.descriptions().any { "字幕：TA的晚霞" in it } })

        // Capture: the add button opens the capture scene; CameraX can't open here, so the host hands the
        // view model the recorded clip (setCapturePreview → confirmCapture), as the scene does with the viewport's file.
        shadowOf(app.application).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        app.click("在${slot}拍摄")
        val model = app.viewModelStore.keys().first { it.startsWith("co-shoot:") }.let { app.viewModelStore[it] as CoShootViewModel }
        val key = model.state.value.captureState.activeSlot!!
        val generation = model.state.value.captureState.generation
        val clip = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }).toString()
        assertTrue(model.setCapturePreview(key, clip, generation))
        model.confirmCapture(key, File(Uri.parse(clip).path!!).readBytes(), "video/mp4", "clip.mp4", 2, generation, clip)
        served("POST /life-capsule/setlog/submissions 200")
    }

    @Test
    fun coShootCaptionEditAndViewSwitch() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        pair.me.filmClip(pair.spaceId, "")
        app.click("同拍")
        app.click("添加字幕")
        app.type("现场注释", "雨后的桥")
        app.click("保存")
        served("PATCH /life-capsule/setlog/items/")
        assertTrue(app.descriptions().toString(), AppStart.settleUntil { app.descriptions().any { "字幕：雨后的桥" in it } })

        // 切换视角 sits in the menu's popup window, which the harness doesn't reach: its action's view model call.
        val model = app.viewModelStore.keys().first { it.startsWith("co-shoot:") }.let { app.viewModelStore[it] as CoShootViewModel }
        app.runOnUiThread { model.selectViewMode(CoShootViewMode.MONTH) }
        served("GET /life-capsule/monthly/${today.take(7)}/${now.dayOfWeek.value % 7}?relationshipSegmentId=${pair.spaceId} 200")
    }

    @Test
    fun momentsFromTheHomeHeroTodayMonthAndPastDay() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.click("瞬间")
        served("GET /life-capsule/days/$today?relationshipSegmentId=${pair.spaceId} 200")
        served("GET /life-capsule/dates?month=${today.take(7)}")

        // The chrome's calendar button is an unlabelled icon: a date picked there reaches the same view model call.
        val yesterday = now.toLocalDate().minusDays(1).toString()
        AppStart.settle(3000)
        app.runOnUiThread { (app.viewModelStore[app.viewModelStore.keys().first { it.startsWith("life-screen:") }] as LifeScreenViewModel).selectLifeScreenDate(yesterday) }
        served("GET /life-capsule/days/$yesterday?relationshipSegmentId=${pair.spaceId} 200")
    }
}
