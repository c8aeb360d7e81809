/*
 * Stores a body offset in dp, a rotation and a scale, all copied from a pose.
 */
package com.pelvania.mobile.home.hero

class MutableHeroBodyTransform {
    var translationXDp: Float = 0f
    var translationYDp: Float = 0f
    var rotationDegrees: Float = 0f
    var scaleX: Float = 1f
    var scaleY: Float = 1f

    /**
     * Overwrites every field, so nothing from an earlier frame survives the copy.
     */
    fun setFrom(pose: HeroPose) {
        translationXDp = pose.xDp
        translationYDp = pose.yDp
        rotationDegrees = pose.rotationDegrees
        scaleX = pose.scaleX
        scaleY = pose.scaleY
    }
}
