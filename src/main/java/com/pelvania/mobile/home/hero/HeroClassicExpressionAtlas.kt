/*
 * Maps expression frames to pixel rectangles in a fixed-size atlas bitmap, and maps those tiles
 * onto a scaled face. Each of the seven variants takes two rows of seven tiles. Each tile is a
 * 250×119 feature region with an 85-pixel-wide mouth region to its right. nearestSlot turns a
 * continuous source frame into one of fourteen slots. The set…Source methods turn a variant and
 * slot into atlas pixels. The set…Destination methods scale fixed face-space offsets by the face
 * size divided by HeroFaceRig.default.sourceFaceSizePx. Out-of-range slots and variants are
 * clamped rather than rejected.
 */
package com.pelvania.mobile.home.hero

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.abs

internal object HeroClassicExpressionAtlas {
    const val VariantCount = 7
    const val FrameSlotCount = 14
    const val SlotsPerRow = 7
    const val RowsPerVariant = 2
    const val FeatureTileWidthPx = 250
    const val FeatureTileHeightPx = 119
    const val MouthTileWidthPx = 85
    const val MouthTileHeightPx = 95
    /**
     * One tile column is 335 px wide, feature plus mouth, so the full atlas is 2345×1666 px.
     */
    const val TileStrideWidthPx = FeatureTileWidthPx + MouthTileWidthPx
    const val RowHeightPx = FeatureTileHeightPx
    const val AtlasWidthPx = TileStrideWidthPx * SlotsPerRow
    const val AtlasHeightPx = RowHeightPx * VariantCount * RowsPerVariant
    /**
     * At four bytes per pixel the decoded atlas is 2345·1666·4 = 15,627,080 bytes, which is below
     * the 16 MiB MaxDecodedBytes.
     */
    const val DecodedBytes = AtlasWidthPx * AtlasHeightPx * Int.SIZE_BYTES
    const val RuntimeCacheBytes = 3_021_000
    const val CompactFrameWidthPx = 250
    const val CompactFrameHeightPx = 169
    const val CompactDecodedFrameCount = 8
    /**
     * Eight 250×169 frames at four bytes per pixel come to 1,352,000 bytes; adding the compressed
     * budget makes CompactCacheBytes 2,852,000.
     */
    const val CompactDecodedBytes = CompactFrameWidthPx * CompactFrameHeightPx * CompactDecodedFrameCount * Int.SIZE_BYTES
    const val CompactCompressedBytesBudget = 1_500_000
    const val CompactCacheBytes = CompactCompressedBytesBudget + CompactDecodedBytes
    const val MaxDecodedBytes = 16 * 1024 * 1024
    const val MaxV3WorkingBytes = 3 * 1024 * 1024
    const val MaxResidentBytes = 24 * 1024 * 1024

    const val WorstCaseResidentBytes = 7_666_888
    const val RetiredFrameBytes = 169_000
    const val FeatureSourceLeftFacePx = 43f
    const val FeatureSourceTopFacePx = 87f
    const val MouthSourceLeftFacePx = 125f
    const val MouthSourceTopFacePx = 151f

    /**
     * The source frame number for each of the 14 slots, in ascending order; a slot index is a
     * position in this array.
     */
    private val sourceFrames = intArrayOf(0, 2, 4, 6, 8, 10, 12, 24, 46, 71, 74, 77, 80, 95)

    /**
     * Input outside 0..95 is clamped first, then a linear scan finds the closest entry. The strict
     * comparison keeps the earlier slot on ties, so frame 11 maps to slot 5 (frame 10), not slot
     * 6, and frame 50 maps to slot 8 (frame 46).
     */
    fun nearestSlot(sourceFrame: Float): Int {
        val frame = sourceFrame.coerceIn(0f, 95f)
        var best = 0
        var distance = Float.MAX_VALUE
        for (index in sourceFrames.indices) {
            val candidate = abs(frame - sourceFrames[index])
            if (candidate < distance) {
                distance = candidate
                best = index
            }
        }
        return best
    }

    fun sourceFrameAtSlot(slot: Int): Float = sourceFrames[slot.coerceIn(0, FrameSlotCount - 1)].toFloat()

    fun isValidAtlas(bitmap: Bitmap): Boolean = bitmap.width == AtlasWidthPx && bitmap.height == AtlasHeightPx

    fun setFeatureSource(out: Rect, variantIndex: Int, slot: Int) {
        val left = tileLeft(slot)
        val top = tileTop(variantIndex, slot)
        out.set(left, top, left + FeatureTileWidthPx, top + FeatureTileHeightPx)
    }

    /**
     * The mouth sits right of the feature in the same tile column and uses only the top 95 of the
     * tile's 119 rows. For example, variant 2, slot 9 gives the rectangle 920,595 to 1005,690.
     */
    fun setMouthSource(out: Rect, variantIndex: Int, slot: Int) {
        val left = tileLeft(slot)
        val top = tileTop(variantIndex, slot)
        out.set(left + FeatureTileWidthPx, top, left + TileStrideWidthPx, top + MouthTileHeightPx)
    }

    /**
     * Face-space offsets are scaled separately on each axis, so a non-square face stretches the
     * tile.
     */
    fun setFeatureDestination(out: RectF, faceWidthPx: Float, faceHeightPx: Float) {
        val xScale = faceWidthPx / HeroFaceRig.default.sourceFaceSizePx
        val yScale = faceHeightPx / HeroFaceRig.default.sourceFaceSizePx
        val left = FeatureSourceLeftFacePx * xScale
        val top = FeatureSourceTopFacePx * yScale
        out.set(
            left,
            top,
            (FeatureSourceLeftFacePx + FeatureTileWidthPx) * xScale,
            (FeatureSourceTopFacePx + FeatureTileHeightPx) * yScale,
        )
    }

    fun setMouthDestination(out: RectF, faceWidthPx: Float, faceHeightPx: Float) {
        val xScale = faceWidthPx / HeroFaceRig.default.sourceFaceSizePx
        val yScale = faceHeightPx / HeroFaceRig.default.sourceFaceSizePx
        val left = MouthSourceLeftFacePx * xScale
        // The mouth is placed at face y 161, below its source offset.
        val top = yScale * 161f
        out.set(
            left,
            top,
            (MouthSourceLeftFacePx + MouthTileWidthPx) * xScale,
            (MouthTileHeightPx + 161f) * yScale,
        )
    }

    /**
     * Uses the same origin as the feature tile but sizes the rectangle for a taller 250×169
     * compact frame.
     */
    fun setCompactFrameDestination(out: RectF, faceWidthPx: Float, faceHeightPx: Float) {
        val xScale = faceWidthPx / HeroFaceRig.default.sourceFaceSizePx
        val yScale = faceHeightPx / HeroFaceRig.default.sourceFaceSizePx
        val left = FeatureSourceLeftFacePx * xScale
        val top = FeatureSourceTopFacePx * yScale
        out.set(
            left,
            top,
            (FeatureSourceLeftFacePx + CompactFrameWidthPx) * xScale,
            (FeatureSourceTopFacePx + CompactFrameHeightPx) * yScale,
        )
    }

    private fun tileLeft(slot: Int): Int = (slot.coerceIn(0, FrameSlotCount - 1) % SlotsPerRow) * TileStrideWidthPx

    /**
     * Each variant owns two consecutive rows, with slots 0–6 in the first and 7–13 in the second.
     * For variant 2, slot 9, this gives 2·119·2 + 1·119 = 595, and tileLeft gives (9 % 7)·335 =
     * 670.
     */
    private fun tileTop(variantIndex: Int, slot: Int): Int {
        val boundedSlot = slot.coerceIn(0, FrameSlotCount - 1)
        val boundedVariant = variantIndex.coerceIn(0, VariantCount - 1)
        return boundedVariant * RowHeightPx * RowsPerVariant + (boundedSlot / SlotsPerRow) * RowHeightPx
    }
}
