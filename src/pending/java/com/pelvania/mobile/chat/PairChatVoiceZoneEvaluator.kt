package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

private class PairChatVoiceZoneEvaluator(
    private val voiceHudLayoutInfo: MutableState<VoiceHudLayoutInfo?>,
) : (Float, Float) -> Boolean {
    /**
     * Returns true only when the raw pointer position falls inside the voice HUD's cancel zone.
     */
    override fun invoke(rawX: Float, rawY: Float): Boolean {
        val layoutInfo = voiceHudLayoutInfo.value
        // Until the HUD layout is known there is no geometry to test, so the gesture never counts
        // as a cancel.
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
