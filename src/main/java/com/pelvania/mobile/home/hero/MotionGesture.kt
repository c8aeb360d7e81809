/*
 * Names the two motion gestures that a MotionGestureEvent can report.
 */
package com.pelvania.mobile.home.hero

enum class MotionGesture {
    Dizzy,
    InvertedFluster,
}
