package com.pelvania.mobile.lifecapsule

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.json
import backend.str
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import com.pelvania.mobile.records.LifeScreenViewModel
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.HostMic
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.laidOut
import com.pelvania.mobile.testing.launchBound
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.Partner
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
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
    // Read where used, so a test crossing an hour stays on the app's current hour.
    private val now get() = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
    private val today get() = now.toLocalDate().toString()

    private fun served(match: String) = assertTrue(AppStart.backend.requests().filter { "/life" in it || "/media" in it }.takeLast(6).toString(),
        AppStart.settleUntil { AppStart.backend.requests().any { match in it } })

    /** Semantics nodes of every window: the activity's, its dialogs' and the popups' (a DropdownMenu is a window of its own). */
    private fun Activity.nodes(merged: Boolean = false): List<SemanticsNode> {
        laidOut()
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.reversed().asSequence().mapNotNull { global.getRootView(it) }.flatMap(::views).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    private fun Activity.descriptions() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /** Taps (or long-presses) the enabled node described or labelled [label] in any window, as a finger would. */
    private fun Activity.tap(label: String, long: Boolean = false) {
        val action = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        var node: SemanticsNode? = null
        assertTrue("no $label in ${descriptions()}", AppStart.settleUntil {
            node = nodes(merged = true).firstOrNull { n -> SemanticsProperties.Disabled !in n.config && n.config.getOrNull(action)?.let { it.label == label || n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true ||
                n.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true } == true }
            node != null
        })
        node!!.config[action].action!!.invoke()
        AppStart.settle(600)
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
        // Our windows (显示设置) ended before now (unless it is 00:xx): the app offers their last hour, which the stand-in takes.
        val hour = (now.hour - 1).coerceAtLeast(0)
        listOf(pair.me, pair.partner).forEach { it.call("PATCH", "/life-capsule/settings", json("setlogNotificationEndHour" to hour + 1)) }
        val slot = "$today %02d:00".format(hour)
        pair.partner.filmClip(pair.spaceId, "TA的晚霞")
        app.click("同拍")
        served("GET /life-capsule/days/$today?relationshipSegmentId=${pair.spaceId} 200")
        assertTrue(app.descriptions().toString(), AppStart.settleUntil { app.descriptions().any { "字幕：TA的晚霞" in it } })

        // Capture: the add button opens the capture scene; CameraX can't open here, so the host hands the
        // view model the recorded clip (setCapturePreview), as the viewport does with its file; then the scene's own confirm.
        shadowOf(app.application).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        // CameraX finds its Camera2 default in the merged manifest, which Robolectric doesn't merge: the host names it.
        runCatching { ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig()) }
        app.click("在${slot}拍摄")
        val model = app.viewModelStore.keys().first { it.startsWith("co-shoot:") }.let { app.viewModelStore[it] as CoShootViewModel }
        val key = model.state.value.captureState.activeSlot!!
        val generation = model.state.value.captureState.generation
        val clip = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }).toString()
        app.runOnUiThread { assertTrue(model.setCapturePreview(key, clip, generation)) }
        app.tap("确认${slot}拍摄")
        assertTrue(app.descriptions().toString(), AppStart.settleUntil { app.descriptions().any { it.startsWith("我，$slot，已上传") } })

        // 保存 in the menu renders the day (the renderer stand-in takes the first clip's bytes, read back from the
        // stand-in once uploaded) and inserts it into the gallery; Robolectric's content resolver takes the row.
        val gallery = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        app.tap("同拍更多操作")
        app.tap("保存")
        assertTrue(app.descriptions().toString(), AppStart.settleUntil(60_000) { gallery.size() > 0 })
        val saved = gallery.toString(Charsets.UTF_8.name())
        assertTrue(saved, "TA的晚霞" in saved || gallery.toByteArray().contentEquals(ByteArray(4096) { it.toByte() }))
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

        // Calendar, hour and today (local views): the date row opens the calendar, today is picked there; an arrow
        // steps back an hour and 回到今天 returns to the current one.
        fun showsHour(hour: Int) = AppStart.settleUntil { app.descriptions().any { it.startsWith("我，$today %02d:00".format(hour)) } }
        app.tap("选择${now.year}年${now.monthValue}月${now.dayOfMonth}日")
        app.tap("选择" + now.format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", Locale.getDefault())))
        assertTrue(AppStart.settleUntil { app.descriptions().none { "，今天" in it } })
        if (now.hour > 0) {
            app.tap("上一个时间段")
            assertTrue(app.descriptions().toString(), showsHour(now.hour - 1))
            app.tap("回到今天")
            assertTrue(showsHour(now.hour))
        }

        app.tap("同拍更多操作")
        app.tap("切换视角")
        served("GET /life-capsule/monthly/${today.take(7)}/${now.dayOfWeek.value % 7}?relationshipSegmentId=${pair.spaceId} 200")
    }

    @Test
    fun coShootDisplaySettingsSaveTheCaptureWindow() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        fun shows(text: String) = AppStart.settleUntil { app.nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } } }
        app.click("同拍")
        app.tap("同拍更多操作")
        app.tap("显示设置")
        assertTrue(shows("开始时段 00:00") && shows("结束时段 23:00"))
        app.tap("开始时段推后")
        app.tap("开始时段推后")
        app.tap("结束时段提前")
        app.tap("同拍提醒")
        app.tap("保存")
        served("PATCH /life-capsule/settings 200")
        assertTrue(pair.me.call("GET", "/life-capsule/settings")["account"].toString(),
            pair.me.call("GET", "/life-capsule/settings")["account"] == json("setlogNotificationEnabled" to false, "setlogNotificationStartHour" to 2, "setlogNotificationEndHour" to 23))
        // The day reloads with the new window, and the settings open with it.
        val model = app.viewModelStore.keys().first { it.startsWith("co-shoot:") }.let { app.viewModelStore[it] as CoShootViewModel }
        assertTrue(AppStart.settleUntil { model.state.value.captureHours == (2..22).toList() })
        app.tap("同拍更多操作")
        app.tap("显示设置")
        assertTrue(shows("开始时段 02:00") && shows("结束时段 22:00"))
    }

    @Test
    fun momentsFromTheHomeHeroTodayMonthAndPastDay() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        app.click("瞬间")
        served("GET /life-capsule/days/$today?relationshipSegmentId=${pair.spaceId} 200")
        served("GET /life-capsule/dates?month=${today.take(7)}")

        // A photo for the first prompt: the host's picker answers with a picked image, cropped, uploaded, shown, deleted.
        app.tap("添加眼前照片")
        app.tap("上传图片")
        val photo = File(app.cacheDir, "photo.jpg").apply { outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        val request = shadowOf(app).nextStartedActivityForResult
        app.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        app.tap("确认裁剪")
        served("POST /life-capsule/moment/items 200")
        served("GET /media/reads/")
        app.tap("显示删除眼前照片", long = true)
        app.tap("删除当前位置图片")
        app.tap("删除")
        served("DELETE /life-capsule/items/")

        // The chrome's calendar button is an unlabelled icon: a date picked there reaches the same view model call.
        val yesterday = now.toLocalDate().minusDays(1).toString()
        AppStart.settle(3000)
        app.runOnUiThread { (app.viewModelStore[app.viewModelStore.keys().first { it.startsWith("life-screen:") }] as LifeScreenViewModel).selectLifeScreenDate(yesterday) }
        served("GET /life-capsule/days/$yesterday?relationshipSegmentId=${pair.spaceId} 200")
    }

    @Test
    @Config(shadows = [HostMic::class])
    fun momentsVoicePostcard() {
        val pair = AppStart.launchBound()
        val app = pair.activity
        shadowOf(app.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        app.click("瞬间")
        app.tap("开始录音")
        AppStart.settle(1500)
        app.tap("停止录音")
        app.tap("确认上传语音")
        served("\"purpose\":\"moment-voice\"")
        served("\"position\":\"voice\"")
    }
}
