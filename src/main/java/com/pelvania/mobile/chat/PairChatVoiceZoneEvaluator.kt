/*
 * Decides whether a pointer position falls inside the voice HUD's cancel zone and logs each
 * evaluation. The evaluator reads the latest HUD layout from shared state and delegates the hit
 * test to resolveVoiceHudCancelZoneHitInfo. That function returns the verdict along with the
 * intermediate values that the log prints.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class PairChatVoiceZoneEvaluator(
    private val voiceHudLayoutInfo: MutableState<VoiceHudLayoutInfo?>,
) : (Float, Float) -> Boolean {
    override fun invoke(rawX: Float, rawY: Float): Boolean {
        val layoutInfo = voiceHudLayoutInfo.value
        // With no layout recorded yet, nothing can be hit, so this reports no cancel.
        if (layoutInfo == null) {
            logVoiceGesture(
                "voice_zone_eval rawX=$rawX rawY=$rawY layout=null cancel=false",
            )
            return false
        }
        val hitInfo = resolveVoiceHudCancelZoneHitInfo(rawX, rawY, layoutInfo)
        logVoiceGesture(
            "voice_zone_eval rawX=$rawX rawY=$rawY cancel=${hitInfo.contains} " +
                "contains=${hitInfo.contains} withinHud=${hitInfo.withinHudBounds} " +
                "withinCanvas=${hitInfo.withinCanvasBand} localX=${hitInfo.localX} localY=${hitInfo.localY} " +
                "canvasX=${hitInfo.canvasX} canvasY=${hitInfo.canvasY} " +
                "hudLeft=${layoutInfo.leftPx} hudTop=${layoutInfo.topPx} hudW=${layoutInfo.widthPx} hudH=${layoutInfo.heightPx} " +
                "canvasTop=${hitInfo.geometry.canvasTopPx} canvasH=${hitInfo.geometry.canvasHeightPx}",
        )
        return hitInfo.contains
    }
}

/** The cancel zone is the whole voice HUD: a finger dragged onto it cancels the note on release. */
internal fun resolveVoiceHudCancelZoneHitInfo(
    rawX: Float,
    rawY: Float,
    layoutInfo: VoiceHudLayoutInfo,
): VoiceHudCancelZoneHitInfo {
    // Example: HUD at left 100, top 500, size 300×200; raw (250, 650) gives local (150, 150),
    // inside both ranges, so contains is true.
    val localX = rawX - layoutInfo.leftPx
    val localY = rawY - layoutInfo.topPx
    // The canvas band starts at 0 and spans the HUD height, so withinCanvas repeats the vertical
    // part of withinHud.
    val geometry = VoiceHudCancelZoneGeometry(
        canvasTopPx = 0f,
        canvasHeightPx = layoutInfo.heightPx,
        arcRect = Rect(0f, 0f, layoutInfo.widthPx, layoutInfo.heightPx),
        strokeWidthPx = 0f,
        startAngleDegrees = 180f,
        sweepAngleDegrees = 180f,
    )
    // The ranges are closed, so a point exactly on an edge counts as inside.
    val withinHud = localX in 0f..layoutInfo.widthPx && localY in 0f..layoutInfo.heightPx
    val canvasY = localY - geometry.canvasTopPx
    val withinCanvas = canvasY in 0f..geometry.canvasHeightPx
    return VoiceHudCancelZoneHitInfo(
        contains = withinHud && withinCanvas,
        withinHudBounds = withinHud,
        withinCanvasBand = withinCanvas,
        localX = localX,
        localY = localY,
        canvasX = localX,
        canvasY = canvasY,
        geometry = geometry,
    )
}
