// Stand-in for the video renderer (the hardware encoder and muxer that turn the co-shoot export's
// drawn frames into an MP4), which cannot be rebuilt here. It runs the project's frame drawing for
// every frame of every segment on a bitmap canvas and reports progress, but encodes nothing: the
// output file takes the bytes of the plan's first source clip (a local file, or an uploaded clip read
// through the playable source the app resolves for it: its URL and headers, as an encoder reading a
// URL would), and without one nothing is written and the render fails.
package com.pelvania.mobile.lifecapsule.coshoot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Context
import android.net.Uri
import com.pelvania.mobile.lifecapsule.resolvePlayableClipVideoSourceForPlaybackBlocking
import com.pelvania.mobile.app.ListenBondColors
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class CoShootRenderFrame(val frame: Int)

class CoShootRenderTarget(val outputRef: File, val scopeSnapshot: CoShootScope?)

/** drawSegment draws one frame of a segment and answers true once that frame is the segment's last. */
suspend fun renderCoShootExport(
    outputRef: File,
    sourceStates: Map<CoShootSlotKey, CoShootSlotState>,
    plan: CoShootExportPlan,
    colors: ListenBondColors,
    onProgress: suspend (Float) -> Unit,
    drawSegment: (Canvas, CoShootExportSegment, CoShootRenderFrame, ListenBondColors, suspend (Float) -> Unit, CoShootRenderTarget) -> Boolean,
    requestedScope: CoShootScope?,
): Boolean {
    val bitmap = Bitmap.createBitmap(plan.canvas.width, plan.canvas.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val target = CoShootRenderTarget(outputRef, requestedScope)
    val totalMs = plan.segments.sumOf { it.durationMs.coerceAtLeast(1L) }.toFloat()
    var doneMs = 0L
    for (segment in plan.segments) {
        var frame = 0
        while (!drawSegment(canvas, segment, CoShootRenderFrame(frame), colors, onProgress, target)) frame++
        doneMs += segment.durationMs.coerceAtLeast(1L)
        onProgress(0.95f * doneMs / totalMs)
    }
    bitmap.recycle()
    val context = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    val bytes = (listOfNotNull(primaryCoShootAudioKey(plan, sourceStates)) + coShootExportSourceKeys(plan))
        .firstNotNullOfOrNull { key -> sourceStates[key]?.let { readSource(context, it) } } ?: return false
    outputRef.writeBytes(bytes)
    return true
}

private fun readSource(context: Context, state: CoShootSlotState): ByteArray? = runCatching {
    val local = state.localUri?.let { Uri.parse(it).path?.let(::File) }?.takeIf { it.isFile }
    if (local != null) return@runCatching local.readBytes()
    val source = resolvePlayableClipVideoSourceForPlaybackBlocking(context, state.toLegacyLifeCapsuleClip())!!
    val uri = Uri.parse(source.uriString)
    if (uri.scheme == "file") File(uri.path!!).readBytes()
    else (URL(source.uriString).openConnection() as HttpURLConnection).run {
        source.headers.forEach { (name, value) -> setRequestProperty(name, value) }
        inputStream.use { it.readBytes() }
    }
}.getOrNull()?.takeIf { it.isNotEmpty() }
