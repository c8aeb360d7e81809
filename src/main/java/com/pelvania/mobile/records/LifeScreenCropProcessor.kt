/*
 * Prepares a picture for a fixed 540x640 cell: it cleans up an output file name, fits the picture
 * into a container, derives a crop frame with the cell's aspect ratio, and clamps a user's scale,
 * rotation and pan so the picture still covers that frame. It then draws the picture into a JPEG
 * of the cell size. Decoding applies EXIF orientation and downsampling, so the sizes the later
 * steps see match the pixels drawn. The minimum cover scale and the coverage test share one safety
 * margin, so a centred transform at that minimum scale passes the test.
 */
package com.pelvania.mobile.records

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import androidx.compose.ui.unit.IntSize
import com.pelvania.mobile.app.listenBondMediaCanvasBackgroundArgb
import com.pelvania.mobile.profile.AvatarCropTransform
import com.pelvania.mobile.profile.normalizeAvatarCropRotation
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Removes directory parts for either separator and drops the last extension. Any character other
 * than an ASCII letter, digit, '-', '_' or '.' becomes '-', and the result is capped at 48
 * characters. Example: "C:\pics/My Photo.PNG" gives "My Photo", then "My-Photo.jpg"; null, blank
 * or ".png" gives "life-screen-cell.jpg".
 */
fun lifeScreenCropOutputFileName(sourceFileName: String?): String {
    val trimmed = sourceFileName
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.trim()
        .orEmpty()
    // With no dot the whole name is kept, and only the last extension goes, so "a.tar.gz" becomes
    // "a.tar".
    val baseName = trimmed.substringBeforeLast('.', missingDelimiterValue = trimmed).trim()
    val slug = baseName.map { character ->
        if (character in 'a'..'z' || character in 'A'..'Z' || character in '0'..'9' || character == '-' || character == '_' || character == '.') {
            character
        } else {
            '-'
        }
    }.joinToString(separator = "")
        .take(LIFE_SCREEN_CROP_FILE_NAME_MAX_LENGTH)
        .ifEmpty { "life-screen-cell" }
    return "$slug.jpg"
}

/**
 * Contain-fit: one uniform scale lets the whole bitmap fit inside the container. Example: a
 * 4000x3000 bitmap in 1000x1000 uses scale min(0.25, 0.333) = 0.25 and gives 1000x750. Any
 * non-positive input returns zero, and each side is at least 1 so extreme aspect ratios don't
 * round to zero.
 */
fun fitLifeScreenCropImageFrameSize(
    bitmapWidth: Int,
    bitmapHeight: Int,
    containerSize: IntSize,
): IntSize {
    if (bitmapWidth <= 0 || bitmapHeight <= 0 || containerSize.width <= 0 || containerSize.height <= 0) {
        return IntSize.Zero
    }
    val scale = minOf(
        containerSize.width.toFloat() / bitmapWidth.toFloat(),
        containerSize.height.toFloat() / bitmapHeight.toFloat(),
    )
    return IntSize(
        width = (bitmapWidth * scale).roundToInt().coerceAtLeast(1),
        height = (bitmapHeight * scale).roundToInt().coerceAtLeast(1),
    )
}

/**
 * Finds the largest rectangle with the 540:640 ratio (about 0.844) inside the image frame.
 * Example: 1000x750 has ratio 1.333, so the height stays 750 and the width is 633. A tall 600x1000
 * keeps width 600 and gets height 711. coerceAtMost stops rounding from going past the image.
 */
fun lifeScreenCropFrameSizeForImage(imageFrameSize: IntSize): IntSize {
    if (imageFrameSize.width <= 0 || imageFrameSize.height <= 0) return IntSize.Zero
    val imageAspectRatio = imageFrameSize.width.toFloat() / imageFrameSize.height.toFloat()
    return if (imageAspectRatio >= LIFE_SCREEN_CELL_ASPECT_RATIO) {
        IntSize(
            width = (imageFrameSize.height * LIFE_SCREEN_CELL_ASPECT_RATIO)
                .roundToInt()
                .coerceAtMost(imageFrameSize.width)
                .coerceAtLeast(1),
            height = imageFrameSize.height.coerceAtLeast(1),
        )
    } else {
        IntSize(
            width = imageFrameSize.width.coerceAtLeast(1),
            height = (imageFrameSize.width / LIFE_SCREEN_CELL_ASPECT_RATIO)
                .roundToInt()
                .coerceAtMost(imageFrameSize.height)
                .coerceAtLeast(1),
        )
    }
}

/**
 * The rotation is normalized first, and the scale is clamped from the minimum cover scale up to 6.
 * If the pan then leaves a crop corner uncovered, both offsets are shrunk by the same factor, so
 * the pan direction is kept. For invalid sizes the scale-clamped transform is returned unchecked.
 */
fun AvatarCropTransform.coerceForLifeScreenCrop(
    imageFrameSize: IntSize,
    cropFrameSize: IntSize,
): AvatarCropTransform {
    val rotation = normalizeAvatarCropRotation(rotationDegrees)
    val minimumScale = lifeScreenCropMinimumCoverScale(
        imageFrameSize = imageFrameSize,
        cropFrameSize = cropFrameSize,
        rotationDegrees = rotation,
    )
    // Raising the upper bound to the minimum keeps coerceIn from throwing when covering needs a
    // scale above 6.
    val scaleUpperBound = maxOf(6f, minimumScale)
    val scaledTransform = copy(
        scale = scale.coerceIn(minimumScale, scaleUpperBound),
        rotationDegrees = rotation,
    )
    if (imageFrameSize.width <= 0 || imageFrameSize.height <= 0 || cropFrameSize.width <= 0 || cropFrameSize.height <= 0) {
        return scaledTransform
    }
    // Offsets that already cover stay exactly as given.
    if (lifeScreenCropTransformCoversFrame(imageFrameSize, cropFrameSize, scaledTransform)) {
        return scaledTransform
    }

    // Binary search for the largest fraction of the offset that still keeps the crop frame covered.
    var low = 0f
    var high = 1f
    repeat(LIFE_SCREEN_CROP_OFFSET_CLAMP_STEPS) {
        val middle = (low + high) / 2f
        val offsetCandidate = scaledTransform.copy(
            offsetX = scaledTransform.offsetX * middle,
            offsetY = scaledTransform.offsetY * middle,
        )
        if (lifeScreenCropTransformCoversFrame(imageFrameSize, cropFrameSize, offsetCandidate)) {
            low = middle
        } else {
            high = middle
        }
    }
    return scaledTransform.copy(
        offsetX = scaledTransform.offsetX * low,
        offsetY = scaledTransform.offsetY * low,
    )
}

/**
 * Sizes the axis-aligned box of the crop frame rotated by the angle, padded by the safety margin
 * on each side, and returns the scale that makes the image frame hold that box, never below 1.
 * Example: crop 633x750 on image 1000x750 at 0° needs 637/1000 and 754/750, so the scale is about
 * 1.0053. At 90° it needs 754/1000 and 637/750, so it returns 1.
 */
fun lifeScreenCropMinimumCoverScale(
    imageFrameSize: IntSize,
    cropFrameSize: IntSize,
    rotationDegrees: Float,
): Float {
    if (imageFrameSize.width <= 0 || imageFrameSize.height <= 0 || cropFrameSize.width <= 0 || cropFrameSize.height <= 0) {
        return 1f
    }
    val radians = normalizeAvatarCropRotation(rotationDegrees) * (PI.toFloat() / 180f)
    val absCos = abs(cos(radians))
    val absSin = abs(sin(radians))
    val requiredRotatedWidth = cropFrameSize.width * absCos + cropFrameSize.height * absSin + LIFE_SCREEN_CROP_COVERAGE_SAFETY_PX * 2f
    val requiredRotatedHeight = cropFrameSize.width * absSin + cropFrameSize.height * absCos + LIFE_SCREEN_CROP_COVERAGE_SAFETY_PX * 2f
    return maxOf(
        1f,
        requiredRotatedWidth / imageFrameSize.width.toFloat(),
        requiredRotatedHeight / imageFrameSize.height.toFloat(),
    )
}

/**
 * Each crop corner has the offset subtracted and is rotated by minus the angle into the image's
 * own axes. It is then compared with the scaled half-size less the safety margin. Invalid sizes
 * count as not covered.
 */
fun lifeScreenCropTransformCoversFrame(
    imageFrameSize: IntSize,
    cropFrameSize: IntSize,
    transform: AvatarCropTransform,
): Boolean {
    if (imageFrameSize.width <= 0 || imageFrameSize.height <= 0 || cropFrameSize.width <= 0 || cropFrameSize.height <= 0) {
        return false
    }
    val radians = transform.rotationDegrees * (PI.toFloat() / 180f)
    val cosTheta = cos(radians)
    val sinTheta = sin(radians)
    val halfWidth = (imageFrameSize.width * transform.scale) / 2f - LIFE_SCREEN_CROP_COVERAGE_SAFETY_PX
    val halfHeight = (imageFrameSize.height * transform.scale) / 2f - LIFE_SCREEN_CROP_COVERAGE_SAFETY_PX
    val cropCornersX = listOf(-cropFrameSize.width / 2f, cropFrameSize.width / 2f)
    val cropCornersY = listOf(-cropFrameSize.height / 2f, cropFrameSize.height / 2f)
    // Every crop corner, mapped into the image's rotated local space, must lie inside the scaled image.
    for (x in cropCornersX) {
        for (y in cropCornersY) {
            val cornerX = x - transform.offsetX
            val cornerY = y - transform.offsetY
            val localX = cornerX * cosTheta + cornerY * sinTheta
            val localY = -cornerX * sinTheta + cornerY * cosTheta
            if (abs(localX) > halfWidth || abs(localY) > halfHeight) {
                return false
            }
        }
    }
    return true
}

/**
 * A missing or unreadable tag, or normal or undefined orientation, returns the input bytes as they
 * are. Otherwise the bitmap is decoded (possibly downsampled to 2400px per side) and turned
 * upright, then re-encoded as JPEG at quality 92. Any failure along the way returns the original
 * bytes.
 */
fun normalizeLifeScreenImageOrientation(bytes: ByteArray): ByteArray {
    if (bytes.isEmpty()) return bytes
    val orientation = runCatching {
        ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    if (orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL) {
        return bytes
    }

    val decoded = decodeLifeScreenCropBitmap(bytes) ?: return bytes
    val transform = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            // postScale mirrors after the rotation. createBitmap sizes its result to the
            // transformed bounds, so no translation is needed.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(-90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
            else -> {
                // Unknown orientation values release the decoded bitmap and keep the input.
                decoded.recycle()
                return bytes
            }
        }
    }
    val normalized = try {
        Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, transform, true)
    } catch (outOfMemoryError: OutOfMemoryError) {
        decoded.recycle()
        return bytes
    } catch (exception: Exception) {
        decoded.recycle()
        return bytes
    }
    return try {
        ByteArrayOutputStream().use { output ->
            if (normalized.compress(Bitmap.CompressFormat.JPEG, 92, output)) output.toByteArray() else bytes
        }
    } catch (outOfMemoryError: OutOfMemoryError) {
        bytes
    } catch (exception: Exception) {
        bytes
    } finally {
        if (!normalized.isRecycled) normalized.recycle()
        // The identity check avoids recycling the source through the result if createBitmap
        // returned the same instance.
        if (normalized !== decoded && !decoded.isRecycled) decoded.recycle()
    }
}

/**
 * A bounds-only pass reads the size first, and a power-of-two sample size then keeps each side at
 * most 2400px. Returns null for unreadable data, OutOfMemoryError or any exception, and also when
 * the second decode yields nothing.
 */
fun decodeLifeScreenCropBitmap(bytes: ByteArray): Bitmap? {
    return try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = cropSampledBitmapScale(
                sourceWidth = bounds.outWidth,
                sourceHeight = bounds.outHeight,
                maxDimensionPx = 2400,
            )
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
    } catch (outOfMemoryError: OutOfMemoryError) {
        null
    } catch (exception: Exception) {
        null
    }
}

/**
 * Draws into a 540x640 bitmap filled with the background colour, after clamping the transform.
 * Bitmap pixels map to image-frame pixels by the contain-fit scale, then by the user scale, then
 * from crop frame to output. Example: 4000px wide in a 1000px frame is 0.25, times 1.0053, times
 * 540/633, so drawScale is about 0.2144.
 */
fun encodeLifeScreenCellCropBytes(
    bitmap: Bitmap,
    imageFrameSize: IntSize,
    cropFrameSize: IntSize,
    transform: AvatarCropTransform,
): ByteArray {
    val adjustedTransform = transform.coerceForLifeScreenCrop(
        imageFrameSize = imageFrameSize,
        cropFrameSize = cropFrameSize,
    )
    val output = Bitmap.createBitmap(
        LIFE_SCREEN_UPLOAD_CELL_WIDTH_PX,
        LIFE_SCREEN_UPLOAD_CELL_HEIGHT_PX,
        Bitmap.Config.ARGB_8888,
    )
    val canvas = Canvas(output)
    canvas.drawColor(listenBondMediaCanvasBackgroundArgb())

    // Only the width is used, which matches the height only when the crop frame has the cell
    // aspect ratio.
    val targetScale = LIFE_SCREEN_UPLOAD_CELL_WIDTH_PX.toFloat() / cropFrameSize.width.coerceAtLeast(1)
        .toFloat()
    val baseScale = minOf(
        imageFrameSize.width.toFloat() / bitmap.width.coerceAtLeast(1).toFloat(),
        imageFrameSize.height.toFloat() / bitmap.height.coerceAtLeast(1).toFloat(),
    )
    val drawScale = baseScale * adjustedTransform.scale * targetScale
    // The order centres the bitmap on the origin, scales it, rotates it about its centre, then
    // moves it to the cell centre plus the pan converted to output pixels.
    val matrix = Matrix().apply {
        postTranslate(-bitmap.width / 2f, -bitmap.height / 2f)
        postScale(drawScale, drawScale)
        postRotate(adjustedTransform.rotationDegrees)
        postTranslate(
            LIFE_SCREEN_UPLOAD_CELL_WIDTH_PX / 2f + adjustedTransform.offsetX * targetScale,
            LIFE_SCREEN_UPLOAD_CELL_HEIGHT_PX / 2f + adjustedTransform.offsetY * targetScale,
        )
    }
    canvas.drawBitmap(
        bitmap,
        matrix,
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
    )
    // A failed compress throws IllegalStateException. The output bitmap is recycled either way,
    // but the input bitmap is left to the caller.
    return try {
        ByteArrayOutputStream().use { stream ->
            check(output.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                "Unable to encode life screen cell crop."
            }
            stream.toByteArray()
        }
    } finally {
        if (!output.isRecycled) output.recycle()
    }
}

/**
 * Halves both sides until each fits. Example: 5000x3000 becomes 2500x1500, which is still too
 * wide, then 1250x750, so the sample size is 4.
 */
private fun cropSampledBitmapScale(
    sourceWidth: Int,
    sourceHeight: Int,
    maxDimensionPx: Int,
): Int {
    var sampleSize = 1
    var scaledWidth = sourceWidth
    var scaledHeight = sourceHeight
    while (scaledWidth > maxDimensionPx || scaledHeight > maxDimensionPx) {
        sampleSize *= 2
        scaledWidth /= 2
        scaledHeight /= 2
    }
    return sampleSize.coerceAtLeast(1)
}

private const val LIFE_SCREEN_CROP_FILE_NAME_MAX_LENGTH = 48
/**
 * Added on both sides in the minimum scale and subtracted from each half-size in the coverage
 * test, so coverage keeps a 2px margin.
 */
private const val LIFE_SCREEN_CROP_COVERAGE_SAFETY_PX = 2f
private const val LIFE_SCREEN_CROP_OFFSET_CLAMP_STEPS = 12
private const val LIFE_SCREEN_CELL_ASPECT_RATIO = 540f / 640f
private const val LIFE_SCREEN_UPLOAD_CELL_WIDTH_PX = 540
private const val LIFE_SCREEN_UPLOAD_CELL_HEIGHT_PX = 640
