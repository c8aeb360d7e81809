/*
 * Rebuilds the mouth grid each frame into one reused array: update walks each row, then each
 * column, over a fixed rectangle, widens x about the mouth centre, bends y along a parabola, then
 * scales both axes.
 */
package com.pelvania.mobile.home.hero

/**
 * 嘴部 3×23 顶点栅格，逐帧写入预分配数组。
 */
class HeroMouthMesh {
    /**
     * Holds 3 rows × 23 columns of interleaved x,y pairs, 138 floats, overwritten in place.
     */
    val vertices = FloatArray((Rows + 1) * (Columns + 1) * 2)

    fun update(scaleX: Float, scaleY: Float, widthScale: Float, smileSag: Float) {
        val mouth = HeroFaceRig.default.mouth
        val centerX = (mouth.leftPx + mouth.rightPx) * 0.5f
        val halfW = (mouth.rightPx - mouth.leftPx)
        val barrel = widthScale.coerceIn(0.72f, 1.18f)
        val bend = smileSag.coerceIn(-0.12f, 0.18f)
        var out = 0
        for (row in 0..Rows) {
            val y = Top + (Bottom - Top).toFloat() * row / Rows
            for (col in 0..Columns) {
                val x = Left + (Right - Left).toFloat() * col / Columns
                val nx = (x - centerX) / (halfW * 0.5f)
                // The value is 1 at the mouth centre and falls to 0 at the mouth edges, where it
                // is clamped, so the bend fades out there.
                val curve = (1f - nx * nx).coerceAtLeast(0f)
                vertices[out++] = (centerX + (x - centerX) * barrel) * scaleX
                vertices[out++] = (y + 10f + halfW * barrel * bend * curve) * scaleY
            }
        }
    }

    companion object {
        const val Columns = 22
        const val Rows = 2
        const val Top = 161
        const val Bottom = 199
        const val Left = 140
        const val Right = 195
    }
}
