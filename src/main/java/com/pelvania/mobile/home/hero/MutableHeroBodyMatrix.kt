package com.pelvania.mobile.home.hero

/**
 * Affine shell-to-scene transform: scene = [m00 m01; m10 m11] * shell + (tx, ty).
 */
class MutableHeroBodyMatrix {
    var m00: Float = 1f
    var m01: Float = 0f
    var m10: Float = 0f
    var m11: Float = 1f
    var tx: Float = 0f
    var ty: Float = 0f

    fun mapShellPoint(shell: HeroPoint, out: MutableHeroPointPx) {
        out.set(
            m00 * shell.x + m01 * shell.y + tx,
            m10 * shell.x + m11 * shell.y + ty,
        )
    }
}
