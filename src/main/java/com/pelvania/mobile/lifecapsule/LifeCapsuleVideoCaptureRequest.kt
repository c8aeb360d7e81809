/*
 * Bundles the target file, its URI and the duration for one video capture.
 */
package com.pelvania.mobile.lifecapsule

import android.net.Uri
import java.io.File

internal data class LifeCapsuleVideoCaptureRequest(
    val outputFile: File,
    val outputUri: Uri,
    val durationSeconds: Int,
)
