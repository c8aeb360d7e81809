package com.pelvania.mobile.chat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import backend.str
import com.pelvania.mobile.testing.AppStart
import com.pelvania.mobile.testing.HostMic
import com.pelvania.mobile.testing.AppStart.settleUntil
import com.pelvania.mobile.testing.AppStart.texts
import com.pelvania.mobile.testing.launchBound
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The host's gallery: serves files of the app's cache as `content://picked/<name>`, typed by extension. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else null
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Sends that need the host or the network to misbehave, and the partner's message arriving live. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PairChatMessageJobsTest {
    @Test
    fun partnerLiveImageFromPickerAndRetryAfterOutage() {
        val pair = AppStart.launchBound()
        val a = pair.activity
        pair.openChat()
        pair.send("在吗")
        assertTrue(settleUntil { pair.stored().any { it.text == "在吗" } })

        // The partner's message shows in the open chat without any tap (push → visible chat refresh).
        pair.partnerSays("在的，刚下班")
        assertTrue(shows(a, "在的，刚下班"))

        // ＋ → 相册: the host's picker hands back a PNG; it is uploaded and sent as an image message.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        File(a.cacheDir, "sunset.png").outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.press("＋")
        a.press("相册")
        val picker = checkNotNull(shadowOf(a).nextStartedActivityForResult) { "no picker open" }
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/sunset.png")))
        assertTrue(settleUntil { pair.stored().any { it.kind == "image" } })
        val key = pair.stored().last { it.kind == "image" }.media!!.str("mediaKey")!!
        assertEquals(File(a.cacheDir, "sunset.png").length(), AppStart.backend.media(key)!!.bytes!!.size.toLong())

        // The service is down: the send fails and the bubble offers a retry, which sends it once the service is back.
        synchronized(AppStart.backend) { chatArea.outage = true }
        pair.send("路上小心")
        assertTrue("${AppStart.backend.requests().takeLast(12).joinToString("\n")} ${a.texts()}", shows(a, "消息发送失败，点击重试"))
        synchronized(AppStart.backend) { chatArea.outage = false }
        a.press("消息发送失败，点击重试")
        assertTrue(settleUntil { pair.stored().count { it.text == "路上小心" } == 1 })
    }

    @Test
    @Config(shadows = [HostMic::class])
    fun voiceNoteHeldRecordedAndSent() {
        val pair = AppStart.launchBound()
        val a = pair.activity
        shadowOf(a.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        pair.openChat()
        a.press("语音")
        // Held for 1.5 s on 按住说话 and released on the bar: the recording is uploaded and sent as a voice note.
        a.hold("按住说话") { AppStart.settle(1500) }
        assertTrue(a.texts().toString(), settleUntil { pair.stored().any { it.kind == "voice-note" } })
        val note = pair.stored().last { it.kind == "voice-note" }.media!!
        assertEquals(3000, AppStart.backend.media(note.str("mediaKey")!!)!!.bytes!!.size)
        assertTrue(a.texts().toString(), shows(a, chatVoiceDurationLabel(note["durationMs"].toString().toInt())))
    }
}
