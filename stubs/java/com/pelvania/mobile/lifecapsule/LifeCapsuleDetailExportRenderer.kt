// Stand-in for the video renderer (the hardware encoder and muxer that stitch a life capsule day's
// clips into one MP4), which cannot be rebuilt here. It reports progress segment by segment but
// encodes nothing: the output file takes the bytes of the plan's first clip whose playable source
// is a local file, and without one nothing is written and the render fails.
package com.pelvania.mobile.lifecapsule

import android.content.Context
import android.net.Uri
import java.io.File

internal suspend fun renderLifeCapsuleDetailExport(
    context: Context,
    plan: LifeCapsuleDetailExportPlan,
    palette: LifeCapsuleExportPalette,
    outputFile: File,
    onProgress: (Float) -> Unit,
): Boolean {
    var source: File? = null
    plan.segments.forEachIndexed { index, segment ->
        for (clip in listOfNotNull(segment.selfClip, segment.partnerClip)) {
            if (source != null) break
            val uriString = resolvePlayableClipVideoSourceForPlayback(context, clip)?.uriString ?: continue
            source = Uri.parse(uriString).path?.let(::File)?.takeIf { it.isFile }
        }
        onProgress(0.95f * (index + 1) / plan.segments.size)
    }
    val input = source ?: return false
    input.copyTo(outputFile, overwrite = true)
    return true
}
