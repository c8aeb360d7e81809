/*
 * Holds a gaze offset measured in eye widths horizontally and eye heights vertically.
 */
package com.pelvania.mobile.home.hero

class MutableHeroGaze {
    var xEyeWidths: Float = 0f
    var yEyeHeights: Float = 0f
}
