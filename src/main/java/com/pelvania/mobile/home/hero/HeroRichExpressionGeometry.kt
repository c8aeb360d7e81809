package com.pelvania.mobile.home.hero

import android.graphics.RectF

/**
 * Outlines of the rich click expressions, 96 interleaved x/y points each in 336 px face space:
 * part 0 and 1 are the eyes, 2 the mouth, 3 and 4 the cheeks. The shapes are plain ellipses around
 * the rig's features; each of the seven variants reshapes them by its own scale pair.
 */
internal object HeroRichExpressionGeometry {
    private const val PointCount = 96

    /** Per variant: eye width and height scale, then mouth width and height scale. */
    private val VariantScales = arrayOf(
        floatArrayOf(1.10f, 0.55f, 1.30f, 1.40f),
        floatArrayOf(1.00f, 1.20f, 0.80f, 1.60f),
        floatArrayOf(1.15f, 0.45f, 1.40f, 1.20f),
        floatArrayOf(0.90f, 1.10f, 1.00f, 0.80f),
        floatArrayOf(1.05f, 0.70f, 1.20f, 1.00f),
        floatArrayOf(1.20f, 1.25f, 0.60f, 1.80f),
        floatArrayOf(1.10f, 0.50f, 1.50f, 1.50f),
    )
    private val CheekVariants = setOf(0, 2, 4, 6)

    private val rig = HeroFaceRig.default
    private val features = arrayOf(rig.leftEye, rig.rightEye, rig.mouth)
    private val cheekCenters = arrayOf(
        (rig.leftEye.leftPx + rig.leftEye.rightPx) * 0.5f - 14f to rig.leftEye.bottomPx + 14f,
        (rig.rightEye.leftPx + rig.rightEye.rightPx) * 0.5f + 14f to rig.rightEye.bottomPx + 14f,
    )

    private val bases = Array(5) { part ->
        if (part < 3) {
            val region = features[part]
            ellipse(
                (region.leftPx + region.rightPx) * 0.5f,
                (region.topPx + region.bottomPx) * 0.5f,
                (region.rightPx - region.leftPx) * 0.5f,
                (region.bottomPx - region.topPx) * 0.5f,
            )
        } else {
            // A cheek starts as a point and grows in with the expression gain.
            val (x, y) = cheekCenters[part - 3]
            ellipse(x, y, 0f, 0f)
        }
    }

    private val targets = Array(5) { part ->
        Array(VariantScales.size) { variant ->
            val scales = VariantScales[variant]
            if (part < 3) {
                val region = features[part]
                val index = if (part < 2) 0 else 2
                ellipse(
                    (region.leftPx + region.rightPx) * 0.5f,
                    (region.topPx + region.bottomPx) * 0.5f,
                    (region.rightPx - region.leftPx) * 0.5f * scales[index],
                    (region.bottomPx - region.topPx) * 0.5f * scales[index + 1],
                )
            } else {
                val (x, y) = cheekCenters[part - 3]
                ellipse(x, y, 14f, 8f)
            }
        }
    }

    fun setFeatureDestination(out: RectF, faceWidthPx: Int, faceHeightPx: Int) =
        HeroClassicExpressionAtlas.setFeatureDestination(out, faceWidthPx.toFloat(), faceHeightPx.toFloat())

    fun setMouthDestination(out: RectF, faceWidthPx: Int, faceHeightPx: Int) =
        HeroClassicExpressionAtlas.setMouthDestination(out, faceWidthPx.toFloat(), faceHeightPx.toFloat())

    fun baseFor(part: Int): FloatArray = bases[part]

    fun targetsFor(part: Int): Array<FloatArray> = targets[part]

    fun hasCheek(part: Int, variant: Int): Boolean = part >= 3 && variant in CheekVariants

    private fun ellipse(centerX: Float, centerY: Float, radiusX: Float, radiusY: Float): FloatArray =
        FloatArray(PointCount * 2).also { out ->
            for (point in 0 until PointCount) {
                val angle = 2.0 * Math.PI * point / PointCount
                out[point * 2] = centerX + radiusX * kotlin.math.cos(angle).toFloat()
                out[point * 2 + 1] = centerY + radiusY * kotlin.math.sin(angle).toFloat()
            }
        }
}
