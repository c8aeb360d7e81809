package com.pelvania.mobile.handbook

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import backend.json
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.AppStart.click
import com.pelvania.mobile.testing.AppStart.laidOut
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.AppStart.type
import com.pelvania.mobile.testing.BoundPair
import com.pelvania.mobile.testing.launchBound
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The handbook's structured pages, tapped through MainActivity against the stand-in; the partner acts over HTTP. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HandbookJobsTest {
    private lateinit var pair: BoundPair
    private val activity get() = pair.activity

    private fun texts() = activity.texts()

    private fun tap(label: String) = activity.click(label)

    private fun nodes(): Sequence<SemanticsNode> {
        fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
        fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(n) + n.children.asSequence().flatMap(::nodes)
        return views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.shows(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || children.any { it.shows(text) }

    /** Taps the notebook line showing [text] (the line's click is 编辑条目 or 查看条目, its text a child). */
    private fun tapLine(text: String) {
        val line = nodes().first { it.config.getOrNull(SemanticsActions.OnClick)?.label in setOf("编辑条目", "查看条目") && it.shows(text) }
        line.config[SemanticsActions.OnClick].action!!.invoke()
        AppStart.settle(600)
    }

    /** Replaces the text of the field that holds [current]. */
    private fun retype(current: String, text: String) {
        nodes().first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == current }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        AppStart.settle(300)
    }

    private fun settleOn(text: String) = assertTrue(texts().toString(), AppStart.settleUntil { texts().any { text in it } })

    private fun openHandbook() {
        pair = AppStart.launchBound()
        tap("回忆册")
        tap("打开关系手账")
        settleOn("共同愿望")
    }

    private fun pages() = pair.partner.call("GET", "/relationship-handbook?spaceId=${pair.spaceId}")["pages"]!!.jsonArray.map { it.jsonObject }

    private fun page(kind: String) = pages().single { it.str("pageKind") == kind }

    private fun entries(kind: String, list: String) = page(kind)["content"]!!.jsonObject[list]!!.jsonArray.map { it.jsonObject }


    private fun sections() = entries("relationship_manual", "sections").map { it.str("text")!! }

    /** The structured pages are the stand-in's (made with the space); the app adds, edits, moves and deletes entries by PATCH. */
    @Test
    fun manualEntriesAreAddedEditedMovedAndDeleted() {
        openHandbook()
        assertEquals(listOf("relationship_manual", "preferences", "wish_bottle"), pages().map { it.str("pageKind") })
        for (text in listOf("吵架后先抱一下", "晚上十点后不谈工作")) {
            activity.type("写下希望对方怎样做，会让这段关系更舒服一点。", text)
            tap("完成")
            settleOn(text)
        }
        tapLine("晚上十点后不谈工作")
        retype("晚上十点后不谈工作", "晚上十点后只聊开心事")
        tap("完成")
        settleOn("晚上十点后只聊开心事")
        tapLine("晚上十点后只聊开心事")
        tap("上移")
        assertTrue(AppStart.settleUntil { sections().first().contains("开心事") })
        assertEquals(pair.me.accountId, entries("relationship_manual", "sections").first().str("updatedByAccountId"))
        tapLine("吵架后先抱一下")
        tap("删除")
        assertTrue(AppStart.settleUntil { sections().size == 1 })
        assertTrue(sections().single().contains("开心事"))
    }

    /** Types into the page's empty input line (the preference prompt is drawn at random). */
    private fun typeNew(text: String) {
        val field = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "" } ?: error("no empty field in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        AppStart.settle(300)
    }

    @Test
    fun preferenceEntriesAreAddedMovedAndDeleted() {
        openHandbook()
        tap("偏好")
        for (text in listOf("喜欢桂花乌龙", "讨厌香菜")) {
            typeNew(text)
            tap("完成")
            settleOn(text)
        }
        tapLine("讨厌香菜")
        tap("上移")
        val values = { entries("preferences", "items").map { it.str("value") } }
        assertTrue(AppStart.settleUntil { values() == listOf("讨厌香菜", "喜欢桂花乌龙") })
        assertEquals(pair.me.accountId, entries("preferences", "items").first().str("ownerAccountId"))
        tapLine("喜欢桂花乌龙")
        tap("删除")
        assertTrue(AppStart.settleUntil { values() == listOf("讨厌香菜") })
    }

    /** A wish waits for the partner, who approves it over HTTP; reopened, the handbook shows it active. */
    @Test
    fun aWishIsApprovedByThePartner() {
        openHandbook()
        tap("共同愿望")
        typeNew("一起去看海")
        tap("完成")
        settleOn("等待对方确认愿望")
        val wish = entries("wish_bottle", "wishes").single()
        assertEquals(listOf("pending_approval", pair.me.accountId), listOf(wish.str("status"), wish.str("requestedByAccountId")))
        val page = page("wish_bottle")
        val approved = JsonObject(wish + ("status" to JsonPrimitive("active")))
        pair.partner.call("PATCH", "/relationship-handbook/pages/${page.str("id")}", json(
            "expectedVersion" to page["version"], "content" to json("title" to "共同愿望", "wishes" to listOf(approved)),
        ))
        activity.onBackPressedDispatcher.onBackPressed()
        AppStart.settle(1500)
        tap("打开关系手账")
        tap("共同愿望")
        AppStart.settle(3000)
        settleOn("一起去看海")
        assertFalse(texts().toString(), "等待对方确认愿望" in texts())
    }

    private fun storyPages() = pages().filter { it.str("pageKind") == "story" }

    /** Writes [text] on the open journal page (文字, then the text row's 完成). */
    private fun write(text: String) {
        settleOn("文字")
        tap("文字")
        typeNew(text)
        nodes().last { it.config.getOrNull(SemanticsActions.OnClick) != null && it.shows("完成") }.config[SemanticsActions.OnClick].action!!.invoke()
        settleOn(text)
    }

    /** A journal page with text: undo and redo in the top bar, 完成 saves it to the stand-in as a story page */
    @Test
    fun aJournalPageIsWrittenUndoneRedoneAndSaved() {
        openHandbook()
        tap("手记")
        write("今天去了海边")
        tap("撤销")
        assertFalse(texts().toString(), "今天去了海边" in texts())
        tap("重做")
        settleOn("今天去了海边")
        tap("完成")
        assertTrue(AppStart.settleUntil { storyPages().singleOrNull()?.toString()?.contains("今天去了海边") == true })
    }

    /** Hands the open photo picker an image file, as the host's picker would. */
    private fun pickImage() = pick(File(activity.cacheDir, "sea.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    private fun pick(file: File) {
        val shadow = shadowOf(activity)
        val request = checkNotNull(shadow.nextStartedActivityForResult) { "no picker open: ${texts()}" }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Drags a finger across the page canvas. */
    private fun drawStroke() {
        val box = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("手记页面") == true }.boundsInWindow
        val start = SystemClock.uptimeMillis()
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(start, start + 20L * i, action, box.left + box.width * (0.2f + 0.05f * i), box.top + box.height * (0.3f + 0.03f * i), 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            AppStart.settle(100)
        }
    }

    /**
     * An image from the picker and a brush stroke: the page is exported into the gallery (Robolectric's
     * content resolver takes the MediaStore row; the test reads the PNG written to it), then saved with
     * the image uploaded to the stand-in.
     */
    @Test
    fun aJournalPageWithAnImageAndADrawingIsExportedAndSaved() {
        openHandbook()
        tap("手记")
        settleOn("图片")
        tap("图片")
        pickImage()
        settleOn("替换")
        val gallery = ByteArrayOutputStream()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        tap("导出当前手记页")
        val seen = mutableSetOf<String>()
        val saved = AppStart.settleUntil { seen += texts(); gallery.size() > 0 && "已保存到相册" in seen }
        assertTrue("${gallery.size()} $seen", saved)
        assertTrue(BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()).width > 0)
        tap("画笔")
        drawStroke()
        tap("完成画笔")
        assertTrue(AppStart.settleUntil { "完成" in texts() })
        tap("完成")
        assertTrue(AppStart.settleUntil { storyPages().singleOrNull()?.toString().orEmpty().let { "\"brush\"" in it && "mediaKey" in it } })
    }

    /**
     * A video from the picker (its duration from the host's metadata reader): 导出当前手记页 renders the page through
     * the renderer stand-in, whose MP4 takes the video's bytes, into the gallery's video collection.
     */
    @Test
    fun aJournalPageWithAVideoIsExportedAsMp4() {
        openHandbook()
        tap("手记")
        settleOn("图片")
        tap("图片")
        val video = File(activity.cacheDir, "sea.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        pick(video)
        settleOn("置顶")
        val gallery = ByteArrayOutputStream()
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        tap("导出当前手记页")
        val seen = mutableSetOf<String>()
        assertTrue("${gallery.size()} $seen", AppStart.settleUntil { seen += texts(); "已保存到相册" in seen })
        assertTrue(gallery.toByteArray().contentEquals(video.readBytes()))
    }

    /** The editor has left for 回忆册; the handbook opens again and its journal shows our saved page. */
    private fun reopen(text: String) {
        assertTrue(AppStart.settleUntil { activity.laidOut(); "删除本页" !in texts() && nodes().any { it.config.getOrNull(SemanticsActions.OnClick)?.label == "打开关系手账" } })
        tap("打开关系手账")
        tap("手记")
        settleOn("手记目录")
        tap("未命名手记")
        settleOn(text)
    }

    /** A saved journal page is reopened and edited (PATCH), then deleted (DELETE); 完成 and system back save and leave the editor. */
    @Test
    fun aSavedJournalPageIsEditedAndDeleted() {
        openHandbook()
        tap("手记")
        write("今天去了海边")
        tap("完成")
        assertTrue(AppStart.settleUntil { storyPages().size == 1 })
        reopen("今天去了海边")
        write("还捡了贝壳")
        // System back steps out of what is in hand, then saves the page and leaves.
        repeat(3) {
            if ("删除本页" in texts()) activity.onBackPressedDispatcher.onBackPressed()
            AppStart.settleUntil(3000) { activity.laidOut(); "删除本页" !in texts() }
        }
        assertTrue(AppStart.settleUntil { storyPages().singleOrNull()?.toString()?.contains("还捡了贝壳") == true })
        reopen("还捡了贝壳")
        tap("删除本页")
        tap("确认删除")
        assertTrue(AppStart.settleUntil { storyPages().isEmpty() })
    }

    /** The partner's page, posted over HTTP, is listed and opens. */
    @Test
    fun thePartnersPageAppears() {
        openHandbook()
        pair.partner.call("POST", "/relationship-handbook/pages", json("spaceId" to pair.spaceId, "pageKind" to "story",
            "visibility" to "relationship_shared", "clientPageId" to "p1", "content" to json("title" to "海边的日落", "caption" to "一起看日落")))
        tap("手记")
        // The journal opens on its directory or on the first stored page, the partner's.
        assertTrue(AppStart.settleUntil { "一起看日落" in texts() || "手记目录" in texts() })
        if ("手记目录" in texts()) tap("海边的日落")
        settleOn("一起看日落")
    }
}
