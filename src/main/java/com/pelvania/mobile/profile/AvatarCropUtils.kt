/*
 * Holds the pure helpers behind a circular avatar crop editor and its export. Pinch, pan and twist
 * gestures become an AvatarCropGestureDelta. The caller applies each delta to an
 * AvatarCropTransform and runs coerceForAvatarCrop, which bounds scale to 1–6, folds rotation into
 * ±180° and clamps the offset so the rotated image still covers the frame. The transform's offsets
 * are in crop-frame pixels, so reframeAvatarCropTransform rescales them when the frame size
 * changes. exportAvatarCropToTempFile replays the same base scale, rotation and offset onto a
 * 1024-pixel canvas and writes a PNG to the cache directory.
 */
package com.pelvania.mobile.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize
import java.io.File
import java.io.FileOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

private const val PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX = 1024

/**
 * Stores the transform as a flat float list in the order scale, offsetX, offsetY, rotation. On
 * restore, a shorter list falls back to identity values: scale 1 and zero offsets and rotation.
 */
internal val AvatarCropTransformSaver: Saver<AvatarCropTransform, Any> = listSaver<AvatarCropTransform, Float>(
    save = {
        listOf(
            it.scale,
            it.offsetX,
            it.offsetY,
            it.rotationDegrees,
        )
    },
    restore = {
        AvatarCropTransform(
            scale = it.getOrElse(0) { 1f },
            offsetX = it.getOrElse(1) { 0f },
            offsetY = it.getOrElse(2) { 0f },
            rotationDegrees = it.getOrElse(3) { 0f },
        )
    },
)

/**
 * A missing width or height restores as 0, which the crop helpers treat as an unknown frame.
 */
internal val AvatarCropFrameSizeSaver: Saver<IntSize, Any> = listSaver<IntSize, Int>(
    save = {
        listOf(it.width, it.height)
    },
    restore = {
        IntSize(
            width = it.getOrElse(0) { 0 },
            height = it.getOrElse(1) { 0 },
        )
    },
)

/**
 * Only offsets depend on frame size, so scale and rotation are kept as they are. For example,
 * offsetX 40 in a 200-pixel-wide frame becomes 60 in a 300-pixel-wide frame.
 */
internal fun AvatarCropTransform.reframeAvatarCropTransform(
    fromCropFrameSize: IntSize,
    toCropFrameSize: IntSize,
): AvatarCropTransform {
    // A zero or negative size on either side would divide by zero or flip signs, so the transform
    // is returned unchanged.
    if (
        fromCropFrameSize.width <= 0 ||
        fromCropFrameSize.height <= 0 ||
        toCropFrameSize.width <= 0 ||
        toCropFrameSize.height <= 0
    ) {
        return this
    }
    val widthScale = toCropFrameSize.width.toFloat() / fromCropFrameSize.width.toFloat()
    val heightScale = toCropFrameSize.height.toFloat() / fromCropFrameSize.height.toFloat()
    return copy(
        offsetX = offsetX * widthScale,
        offsetY = offsetY * heightScale,
    )
}

/**
 * Picks the smallest power-of-two sample size that brings both sides within maxDimensionPx. For
 * example, a 4000×3000 file with a limit of 1024 tries 1 and 2 (2000 wide), then stops at 4
 * (1000×750). Any exception in decoding yields null.
 */
internal fun decodeSampledBitmapFromFile(localFilePath: String, maxDimensionPx: Int): Bitmap? {
    return runCatching {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(localFilePath, bounds)

        var sampleSize = 1
        while (
            bounds.outWidth / sampleSize > maxDimensionPx ||
            bounds.outHeight / sampleSize > maxDimensionPx
        ) {
            sampleSize *= 2
        }

        BitmapFactory.decodeFile(
            localFilePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize },
        )
    }.getOrNull()
}

/**
 * When the bitmap or frame size is not yet known, only scale and rotation can be bounded, so the
 * offsets are left untouched until both are available.
 */
internal fun AvatarCropTransform.coerceForAvatarCrop(
    bitmap: Bitmap?,
    cropFrameSize: IntSize,
): AvatarCropTransform {
    if (bitmap == null || cropFrameSize.width <= 0 || cropFrameSize.height <= 0) {
        return copy(
            scale = scale.coerceIn(1f, 6f),
            rotationDegrees = normalizeAvatarCropRotation(rotationDegrees),
        )
    }

    val coercedScale = scale.coerceIn(1f, 6f)
    val coercedRotation = normalizeAvatarCropRotation(rotationDegrees)
    val baseScale = releaseAvatarCropBaseScale(bitmap, cropFrameSize)
    val (coercedOffsetX, coercedOffsetY) = clampAvatarCropOffset(
        bitmapWidth = bitmap.width.toFloat(),
        bitmapHeight = bitmap.height.toFloat(),
        cropFrameWidth = cropFrameSize.width.toFloat(),
        cropFrameHeight = cropFrameSize.height.toFloat(),
        baseScale = baseScale,
        scale = coercedScale,
        rotationDegrees = coercedRotation,
        offsetX = offsetX,
        offsetY = offsetY,
    )

    return copy(
        scale = coercedScale,
        rotationDegrees = coercedRotation,
        offsetX = coercedOffsetX,
        offsetY = coercedOffsetY,
    )
}

// Scale at which the bitmap just covers the crop frame.
private fun releaseAvatarCropBaseScale(bitmap: Bitmap, cropFrameSize: IntSize): Float {
    val frameWidth = cropFrameSize.width.toFloat().coerceAtLeast(1f)
    val frameHeight = cropFrameSize.height.toFloat().coerceAtLeast(1f)
    val bitmapWidth = bitmap.width.coerceAtLeast(1).toFloat()
    val bitmapHeight = bitmap.height.coerceAtLeast(1).toFloat()
    return max(
        frameWidth / bitmapWidth,
        frameHeight / bitmapHeight,
    )
}

/**
 * The largest pan on each axis is half of how much the rotated image's axis-aligned box exceeds
 * the frame, and it is never negative. For example, a 1000×500 bitmap in a 300×300 frame has base
 * scale 0.6, giving 600×300. At 0° that allows ±150 in x and 0 in y. At 90° the box becomes
 * 300×600, allowing 0 in x and ±150 in y.
 */
internal fun clampAvatarCropOffset(
    bitmapWidth: Float,
    bitmapHeight: Float,
    cropFrameWidth: Float,
    cropFrameHeight: Float,
    baseScale: Float,
    scale: Float,
    rotationDegrees: Float,
    offsetX: Float,
    offsetY: Float,
): Pair<Float, Float> {
    val scaledWidth = bitmapWidth * baseScale * scale
    val scaledHeight = bitmapHeight * baseScale * scale
    val radians = rotationDegrees * (PI.toFloat() / 180f)
    val cosAbs = abs(cos(radians))
    val sinAbs = abs(sin(radians))
    // Axis-aligned bounds of the rotated image limit how far it may be panned.
    val rotatedBoundsWidth = scaledWidth * cosAbs + scaledHeight * sinAbs
    val rotatedBoundsHeight = scaledWidth * sinAbs + scaledHeight * cosAbs
    val maxOffsetX = ((rotatedBoundsWidth - cropFrameWidth) / 2f).coerceAtLeast(0f)
    val maxOffsetY = ((rotatedBoundsHeight - cropFrameHeight) / 2f).coerceAtLeast(0f)
    return Pair(
        offsetX.coerceIn(-maxOffsetX, maxOffsetX),
        offsetY.coerceIn(-maxOffsetY, maxOffsetY),
    )
}

/**
 * With one pointer, the result is a pure pan. With two or more, pan is the centroid's movement,
 * zoom is the ratio of mean distances from the centroid, and rotation is the mean per-pointer
 * angle change about the centroid. Returns null when no pointer is active.
 */
internal fun calculateAvatarCropGestureDelta(activeChanges: List<PointerInputChange>): AvatarCropGestureDelta? {
    if (activeChanges.isEmpty()) {
        return null
    }

    if (activeChanges.size == 1) {
        return AvatarCropGestureDelta(
            panChange = activeChanges.first().positionChange(),
            zoomChange = 1f,
            rotationChangeDegrees = 0f,
        )
    }

    val previousCentroid = activeChanges.centroid(useCurrentPositions = false)
    val currentCentroid = activeChanges.centroid(useCurrentPositions = true)
    val previousAverageRadius = activeChanges.averageRadius(previousCentroid, useCurrentPositions = false)
    val currentAverageRadius = activeChanges.averageRadius(currentCentroid, useCurrentPositions = true)

    // The ratio is skipped when the pointers nearly coincide, since it would be unstable. It is
    // also bounded to 0.5–2 per event. For example, radii of 50 then 75 give 1.5.
    val zoomDelta = if (
        previousAverageRadius <= 0.5f ||
        currentAverageRadius <= 0.5f
    ) {
        1f
    } else {
        (currentAverageRadius / previousAverageRadius).coerceIn(0.5f, 2f)
    }
    val rotationDeltaDegrees = activeChanges.averageRotationDelta(previousCentroid, currentCentroid)
    return AvatarCropGestureDelta(
        panChange = currentCentroid - previousCentroid,
        zoomChange = zoomDelta,
        rotationChangeDegrees = rotationDeltaDegrees,
    )
}

private fun List<PointerInputChange>.centroid(useCurrentPositions: Boolean): Offset {
    var sum = Offset.Zero
    forEach { change ->
        sum += if (useCurrentPositions) change.position else change.previousPosition
    }
    return sum / size.toFloat().coerceAtLeast(1f)
}

private fun List<PointerInputChange>.averageRadius(center: Offset, useCurrentPositions: Boolean): Float {
    var total = 0f
    forEach { change ->
        val point = if (useCurrentPositions) change.position else change.previousPosition
        total += (point - center).getDistance()
    }
    return total / size.toFloat().coerceAtLeast(1f)
}

private fun List<PointerInputChange>.averageRotationDelta(
    previousCentroid: Offset,
    currentCentroid: Offset,
): Float {
    var total = 0f
    forEach { change ->
        total += normalizedAvatarAngleDeltaDegrees(
            previousVector = change.previousPosition - previousCentroid,
            currentVector = change.position - currentCentroid,
        )
    }
    return total / size.toFloat().coerceAtLeast(1f)
}

/**
 * The result is folded into [-180, 180] so a crossing of the ±180° line reads as a small turn. For
 * example, 170° to -170° gives -340, which becomes 20.
 */
private fun normalizedAvatarAngleDeltaDegrees(previousVector: Offset, currentVector: Offset): Float {
    // A pointer sitting exactly on the centroid has no defined angle and contributes 0.
    if (previousVector == Offset.Zero || currentVector == Offset.Zero) {
        return 0f
    }
    val previousAngle = atan2(previousVector.y, previousVector.x) * 180f / PI.toFloat()
    val currentAngle = atan2(currentVector.y, currentVector.x) * 180f / PI.toFloat()
    var delta = currentAngle - previousAngle
    while (delta > 180f) {
        delta -= 360f
    }
    while (delta < -180f) {
        delta += 360f
    }
    return delta
}

/**
 * Pixels outside the inscribed circle are never drawn and stay transparent in the new ARGB bitmap.
 * Failure to compress throws IllegalStateException. Returns the absolute path of the new PNG.
 */
internal fun exportAvatarCropToTempFile(
    context: Context,
    bitmap: Bitmap,
    cropFrameSize: IntSize,
    transform: AvatarCropTransform,
): String {
    val outputBitmap = Bitmap.createBitmap(
        PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX,
        PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX,
        Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(outputBitmap)
    val clipPath = Path().apply {
        addCircle(
            PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX / 2f,
            PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX / 2f,
            PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX / 2f,
            Path.Direction.CW,
        )
    }
    canvas.save()
    canvas.clipPath(clipPath)

    // Converts crop-frame pixels to output pixels using the frame width only. For example, a
    // 256-pixel frame gives 4.
    val outputScale = PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX.toFloat() / cropFrameSize.width.coerceAtLeast(1).toFloat()
    val baseScale = releaseAvatarCropBaseScale(bitmap, cropFrameSize)
    val effectiveScale = baseScale * transform.scale * outputScale
    // The order of steps matters. The bitmap is first centred on the origin, so scale and rotation
    // happen about its centre. Then it is moved to the output centre plus the scaled pan offset,
    // which mirrors how the editor positions it.
    val matrix = Matrix().apply {
        postTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
        postScale(effectiveScale, effectiveScale)
        postRotate(transform.rotationDegrees)
        postTranslate(
            PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX / 2f + transform.offsetX * outputScale,
            PROFILE_AVATAR_CROP_OUTPUT_SIZE_PX / 2f + transform.offsetY * outputScale,
        )
    }

    canvas.drawBitmap(
        bitmap,
        matrix,
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
    )
    canvas.restore()

    // mkdirs is a no-op when the folder exists. createTempFile adds a unique part to each name, so
    // repeated exports never overwrite each other.
    val outputDir = File(context.cacheDir, "profile-avatar-crops").apply { mkdirs() }
    val outputFile = File.createTempFile("pelvania-profile-avatar-", ".png", outputDir)
    FileOutputStream(outputFile).use { stream ->
        val compressed = outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        check(compressed) { "Unable to export cropped avatar bitmap." }
    }
    return outputFile.absolutePath
}

/**
 * Kotlin's % keeps the sign of the dividend, so both directions need a correction. For example,
 * 370 becomes 10, 270 becomes -90 and -270 becomes 90. Results stay within [-180, 180].
 */
internal fun normalizeAvatarCropRotation(rotationDegrees: Float): Float {
    var normalized = rotationDegrees % 360f
    if (normalized > 180f) {
        normalized -= 360f
    }
    if (normalized < -180f) {
        normalized += 360f
    }
    return normalized
}
