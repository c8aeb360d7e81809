/*
 * Lists the six sources a hero input can be tagged with.
 */
package com.pelvania.mobile.home.hero

enum class HeroInputSource {
    PhysicalTap,
    PhysicalPress,
    Semantic,
    Keyboard,
    Sensor,
    Debug,
}
