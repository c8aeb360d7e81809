/*
 * Tracks one press from down to up and decides whether it counts as a tap. begin assigns a new
 * gesture id only for finite points inside the area. update cancels the press on leaving the area,
 * extra pointers, consumption, time running backwards or movement past the slop radius. finish
 * reports eligibility once and then clears the press.
 */
package com.pelvania.mobile.home.hero

/** 跟踪单次按压；只有在区域内、未移出触摸阈值且时间合理的按压才算作一次点击。 */
class HeroTouchGesture {
    private var nextId = 0L
    var pressed = false
        private set
    var gestureId = 0L
        private set
    var downUptimeMillis = 0L
        private set
    private var lastUptimeMillis = 0L
    private var downX = 0f
    private var downY = 0f

    fun begin(x: Float, y: Float, uptimeMillis: Long, inside: Boolean): Boolean {
        // Any earlier press is dropped first, so a rejected begin leaves pressed false.
        cancel()
        if (!inside || x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) {
            return false
        }
        gestureId = ++nextId
        downUptimeMillis = uptimeMillis
        lastUptimeMillis = uptimeMillis
        downX = x
        downY = y
        pressed = true
        return true
    }

    fun update(
        x: Float,
        y: Float,
        uptimeMillis: Long,
        inside: Boolean,
        singlePointer: Boolean,
        consumed: Boolean,
        touchSlopPx: Float,
    ): Boolean {
        if (!pressed) return false
        val deltaX = x - downX
        val deltaY = y - downY
        // Compares squared distances, so with an 8 px slop, a move of (6, 6) gives 72, which is
        // more than 64, and the press is cancelled.
        val movedPastSlop = deltaX * deltaX + deltaY * deltaY >
            touchSlopPx * touchSlopPx
        if (!inside || !singlePointer || consumed || x.isInfinite() || x.isNaN() ||
            y.isInfinite() || y.isNaN() || uptimeMillis < lastUptimeMillis ||
            movedPastSlop
        ) {
            cancel()
            return false
        }
        lastUptimeMillis = uptimeMillis
        return true
    }

    fun finish(upUptimeMillis: Long, receivedUptimeMillis: Long): Boolean {
        // 接收时间允许比抬起时间早 1ms，最多晚 150ms。
        val eligible = pressed &&
            upUptimeMillis >= lastUptimeMillis &&
            upUptimeMillis - downUptimeMillis in 0L..600L &&
            receivedUptimeMillis - upUptimeMillis in -1L..150L
        cancel()
        return eligible
    }

    fun cancel() {
        pressed = false
    }
}
