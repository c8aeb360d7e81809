/*
 * Lists two gravity sources: native gravity and a low-pass accelerometer.
 */
package com.pelvania.mobile.home.hero

enum class HeroGravitySource {
    NativeGravity,
    AccelerometerLowPass,
}
