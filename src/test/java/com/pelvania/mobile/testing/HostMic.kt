package com.pelvania.mobile.testing

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** The host's microphone: when the recorder stops, its output file holds what was recorded, as a device's recorder leaves it. */
@Implements(MediaRecorder::class)
class HostMic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(ByteArray(3000) { it.toByte() })
    }
}
