/*
 * Mutable holder for one glow's center, size, alpha, color, anchor and geometry epoch.
 */
package com.pelvania.mobile.home.hero

/**
 * Frame geometry and appearance of one atmosphere cue.
 */
class HeroAtmosphereFrame {
    var instanceId: Long = 0L
    var active: Boolean = false
    var centerX: Float = 0f
    var centerY: Float = 0f
    var widthPx: Float = 0f
    var heightPx: Float = 0f
    var alpha: Float = 0f
    var colorArgb: Int = 0x00FFFFFF
    var geometryEpoch: Long = 0L
    var centerAnchor: HeroAnchor = HeroAnchor.BodyCenter

    /**
     * Resets every field to its constructor value, so a cleared frame matches a newly created one.
     */
    fun clear() {
        active = false
        instanceId = 0L
        alpha = 0f
        colorArgb = 0x00FFFFFF
        centerAnchor = HeroAnchor.BodyCenter
        centerX = 0f
        centerY = 0f
        widthPx = 0f
        heightPx = 0f
        geometryEpoch = 0L
    }
}
