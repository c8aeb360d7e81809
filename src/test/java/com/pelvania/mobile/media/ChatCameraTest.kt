/*
 * Covers the chat camera's launch and result contract. The intent built by createLaunchIntent
 * carries the launch mode that readInitialMode reads back. createSuccessResult packs a file, kind
 * and MIME type into a result that parseSuccessResult turns back into a ChatCameraCaptureResult,
 * but only while the file still exists.
 */
package com.pelvania.mobile.media

import android.app.Activity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatCameraTest {
    @Test
    fun cameraWithoutDeviceCameraClosesWithoutResultOnBack() {
        // The launch intent asks for VIDEO mode, and the started activity must report that same
        // mode from its own intent.
        val intent = ChatCameraContract.createLaunchIntent(RuntimeEnvironment.getApplication(), ChatCameraLaunchMode.VIDEO)
        val activity = Robolectric.buildActivity(ChatCameraActivity::class.java, intent).setup().get()
        assertEquals(ChatCameraLaunchMode.VIDEO, ChatCameraContract.readInitialMode(activity.intent))
        // Under Robolectric there is no device camera, so back is the only way out here.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        // Cancelling yields RESULT_CANCELED rather than a capture result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun captureResultNeedsAllExtrasAndAnExistingFile() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1)) }
        // The parsed result holds the absolute file and takes "shot.jpg" from the file name as its
        // display name.
        val result = ChatCameraContract.parseSuccessResult(ChatCameraContract.createSuccessResult(file, "image", "image/jpeg"))
        assertEquals(ChatCameraCaptureResult(file.absoluteFile, "image", "image/jpeg", "shot.jpg"), result)
        // With no intent at all, the mode defaults to PHOTO.
        assertEquals(ChatCameraLaunchMode.PHOTO, ChatCameraContract.readInitialMode(null))
        file.delete()
        // The same extras fail to parse once the file is deleted, so parsing checks that the file
        // exists.
        assertNull(ChatCameraContract.parseSuccessResult(ChatCameraContract.createSuccessResult(file, "image", "image/jpeg")))
    }
}
