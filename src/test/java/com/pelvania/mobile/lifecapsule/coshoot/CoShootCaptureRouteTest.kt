package com.pelvania.mobile.lifecapsule.coshoot

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelvania.mobile.app.clickComposeNode
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoShootCaptureRouteTest {
    @Test
    fun confirmingAPreviewSubmitsTheRecordedVideoAsMp4UnderItsFileName() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val video = File(activity.filesDir, "clip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val uri = "file://${video.path}"
        val submitted = mutableListOf<String>()
        activity.setContent {
            CoShootCaptureRoute(
                CoShootSlotKey(LocalDate.of(2026, 12, 1), 7, CoShootOwner.SELF), CoShootCaptureStatus.PREVIEWING, 5L, uri, 2,
                retryAllowed = false, isActiveSurface = true, onRecorded = { _, _, _ -> true }, onCancel = {},
                onConfirm = { bytes, mime, name, seconds, token, previewUri, _ -> submitted += "${bytes.size} $mime $name $seconds $token $previewUri"; true },
                onRetry = { _, _, _, _, _, _, _ -> false },
            )
        }

        activity.clickComposeNode("确认2026-12-01 07:00拍摄")
        repeat(10) { if (submitted.isEmpty()) { Thread.sleep(50); shadowOf(activity.mainLooper).idle() } }

        assertEquals(listOf("3 video/mp4 clip.mp4 2 5 $uri"), submitted)
    }
}
