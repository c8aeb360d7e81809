// Stand-in for the video normalizer (the transcoder that re-encodes a captured clip into the app's
// standard format), which cannot be rebuilt here. It re-encodes nothing: a recorded file that holds
// bytes is handed back as it is, and a missing or empty one gives no normalized video (null).
package com.pelvania.mobile.lifecapsule

import android.content.Context
import android.net.Uri
import java.io.File

internal fun normalizeLifeCapsuleCapturedVideo(context: Context, outputFile: File, fallbackUri: Uri): String? =
    if (outputFile.isFile && outputFile.length() > 0L) Uri.fromFile(outputFile).toString() else null
