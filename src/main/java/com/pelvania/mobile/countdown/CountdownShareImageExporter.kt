/*
 * Renders a countdown event as a square PNG share card and saves it to the device gallery. save()
 * moves to the IO dispatcher, render() paints a bitmap in back-to-front layers, and
 * persistBitmap() picks MediaStore or legacy file storage by API level. A shouldProceed callback
 * and coroutine cancellation are checked again before each write step, so leaving the screen can
 * abort a save partway. Every Bitmap created here is recycled by the code that created it, whether
 * the step succeeds or fails.
 */
package com.pelvania.mobile.countdown

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.content.Context
import androidx.compose.ui.graphics.toArgb
import com.pelvania.mobile.R
import com.pelvania.mobile.app.CountdownStatusColors
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Default edge length of the square export; the ratio constants below are fractions of this edge
 * (at 1080, the outer frame inset is 48.6 px).
 */
private const val COUNTDOWN_SHARE_IMAGE_SIZE_PX = 1080
private const val COUNTDOWN_SHARE_FRAME_INSET_RATIO = 0.045f
private const val COUNTDOWN_SHARE_INNER_FRAME_INSET_RATIO = 0.060f
private const val COUNTDOWN_SHARE_CARD_WIDTH_RATIO = 0.78f
private const val COUNTDOWN_SHARE_BRAND_TOP_RATIO = 0.060f
private const val COUNTDOWN_SHARE_BRAND_BOTTOM_RATIO = 0.950f
private const val COUNTDOWN_SHARE_DIRECTORY = "Pelvania"

object CountdownShareImageExporter {
    enum class CountdownGalleryStorage {
        PRIMARY_MEDIA_STORE,
        LEGACY_PUBLIC_PICTURES
    }

    /**
     * Checks cancellation and shouldProceed both before rendering and before writing, so a save
     * that ends after rendering writes nothing. The bitmap is always recycled in finally; the
     * returned Uri does not refer to it.
     */
    suspend fun save(
        context: Context,
        presentation: CountdownEventPresentation,
        shouldProceed: () -> Boolean = { true }
    ): Uri = withContext(Dispatchers.IO) {
        currentCoroutineContext().ensureActive()
        check(shouldProceed()) { "倒数日页面已离开，取消相册保存" }
        val bitmap = render(context, presentation)
        try {
            currentCoroutineContext().ensureActive()
            check(shouldProceed()) { "倒数日页面已离开，取消相册保存" }
            // The application context is passed for the storage work, and the live coroutine
            // context is handed down so the storage helpers can keep checking cancellation.
            persistBitmap(context.applicationContext, bitmap, presentation.event.id, currentCoroutineContext(), shouldProceed)
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Returns a bitmap the caller must recycle. On any failure the bitmap is recycled here and the
     * error rethrown, so no half-drawn bitmap leaks.
     */
    internal fun render(
        context: Context,
        presentation: CountdownEventPresentation,
        outputSize: Int = COUNTDOWN_SHARE_IMAGE_SIZE_PX
    ): Bitmap {
        require(outputSize > 0) { "导出图片尺寸必须大于 0" }
        val bitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888)
        return try {
            // Layer order matters: each call paints over the previous one, so the card must be
            // drawn last to sit above the frame and branding.
            val canvas = Canvas(bitmap)
            drawBackground(canvas, context, outputSize, R.drawable.dayback)
            drawExportFrame(canvas, outputSize)
            drawBranding(canvas, outputSize)
            drawCountdownCard(canvas, outputSize, presentation)
            bitmap
        } catch (throwable: Throwable) {
            bitmap.recycle()
            throw throwable
        }
    }

    /**
     * Scales the resource to cover the whole square, center-crops it, then lays a scrim over
     * everything. The decoded bitmap is recycled in finally, even if drawing fails.
     */
    private fun drawBackground(canvas: Canvas, context: Context, outputSize: Int, backgroundRes: Int) {
        val background = checkNotNull(BitmapFactory.decodeResource(context.resources, backgroundRes)) {
            "无法加载倒数日背景"
        }
        val size = outputSize.toFloat()
        try {
            // Taking the larger ratio fills both axes. A 1080x720 image at size 1080 gets scale
            // 1.5, becomes 1620x1080, and starts at x = -270, so the overflow is cropped evenly on
            // both sides.
            val scale = maxOf(size / background.width, size / background.height)
            val targetWidth = background.width * scale
            val targetHeight = background.height * scale
            val targetRect = RectF(
                (size - targetWidth) / 2f,
                (size - targetHeight) / 2f,
                (size + targetWidth) / 2f,
                (size + targetHeight) / 2f
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                color = CountdownStatusColors.cardSurface.toArgb()
            }
            canvas.drawBitmap(background, null, targetRect, paint)
            // Reuses the same paint for the full-canvas scrim rectangle drawn over the background.
            paint.color = CountdownStatusColors.exportScrim.toArgb()
            canvas.drawRect(0f, 0f, size, size, paint)
        } finally {
            background.recycle()
        }
    }

    /**
     * Draws two concentric stroked rounded rectangles. At 1080 px the outer frame is inset 48.6 px
     * and the inner frame 64.8 px, both with thin strokes.
     */
    private fun drawExportFrame(canvas: Canvas, outputSize: Int) {
        val size = outputSize.toFloat()
        val outerInset = size * COUNTDOWN_SHARE_FRAME_INSET_RATIO
        val innerInset = size * COUNTDOWN_SHARE_INNER_FRAME_INSET_RATIO
        drawStrokeRoundRect(
            canvas = canvas,
            rect = RectF(outerInset, outerInset, size - outerInset, size - outerInset),
            radius = size * 0.040f,
            strokeWidth = size * 0.002f,
            color = CountdownStatusColors.exportBorder.toArgb()
        )
        drawStrokeRoundRect(
            canvas = canvas,
            rect = RectF(innerInset, innerInset, size - innerInset, size - innerInset),
            radius = size * 0.030f,
            strokeWidth = size * 0.001f,
            color = CountdownStatusColors.exportInnerBorder.toArgb()
        )
    }

    /**
     * Draws the two branding lines, one above and one below the card, with the same paint; only
     * the typeface and size change between the draws.
     */
    private fun drawBranding(canvas: Canvas, outputSize: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = CountdownStatusColors.cardSurface.toArgb()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val size = outputSize.toFloat()
        drawCenteredText(canvas, "聆伴", size / 2f, size * COUNTDOWN_SHARE_BRAND_TOP_RATIO, size * 0.038f, paint)
        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        drawCenteredText(
            canvas = canvas,
            text = "Listen & Bond",
            cx = size / 2f,
            cy = size * COUNTDOWN_SHARE_BRAND_BOTTOM_RATIO,
            textSize = size * 0.021f,
            paint = paint
        )
    }

    /**
     * Centers a rounded card with a colored header band, a day-count middle and a date footer,
     * using design units scaled to the card width. At 1080 px, scale = 2.7, so the card is 842.4 x
     * 891 at (118.8, 94.5).
     */
    private fun drawCountdownCard(canvas: Canvas, outputSize: Int, presentation: CountdownEventPresentation) {
        val size = outputSize.toFloat()
        val cardWidth = size * COUNTDOWN_SHARE_CARD_WIDTH_RATIO
        // Card layout is designed on a 312 x 330 base and scaled to the export width.
        val cardHeight = 330f * cardWidth / 312f
        val left = (size - cardWidth) / 2f
        val top = (size - cardHeight) / 2f
        val rect = RectF(left, top, left + cardWidth, top + cardHeight)
        val scale = cardWidth / 312f
        val radius = scale * 16f
        // This path matches the card outline. Clipping to it keeps the square-cornered header and
        // footer rectangles inside the rounded corners; the save and restore calls must stay
        // paired.
        val path = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CountdownStatusColors.cardSurface.toArgb() }

        canvas.drawRoundRect(rect, radius, radius, paint)
        canvas.save()
        canvas.clipPath(path)

        val headerHeight = scale * 104f
        val dateHeight = scale * 70f
        // With the 1080 numbers above, the footer starts at 94.5 + 891 - 189 = 796.5.
        val dateTop = rect.bottom - dateHeight
        paint.color = CountdownStatusColors.statusHeader(presentation.isCountdown).toArgb()
        canvas.drawRect(rect.left, rect.top, rect.right, rect.top + headerHeight, paint)
        paint.color = CountdownStatusColors.dateSurface.toArgb()
        canvas.drawRect(rect.left, dateTop, rect.right, rect.bottom, paint)
        paint.color = CountdownStatusColors.divider.toArgb()
        // The divider is one design unit tall (2.7 px at 1080), drawn at the top edge of the
        // footer.
        canvas.drawRect(rect.left, dateTop, rect.right, dateTop + scale, paint)

        // Title and direction label are joined with no separator between them.
        val label = presentation.event.title + presentation.directionLabel
        drawFittedCenteredText(
            canvas = canvas,
            text = label,
            cx = rect.centerX(),
            cy = rect.top + headerHeight / 2f,
            maxWidth = cardWidth - 40f * scale,
            preferredTextSize = scale * 26f,
            minimumTextSize = radius,
            paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = CountdownStatusColors.cardSurface.toArgb()
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
        )

        val headerBottom = rect.top + headerHeight
        drawFittedCenteredText(
            canvas = canvas,
            text = presentation.dayCount.toString(),
            cx = rect.centerX(),
            cy = headerBottom + (dateTop - headerBottom) / 2f,
            maxWidth = cardWidth - 32f * scale,
            preferredTextSize = countdownDayNumberScale(presentation.dayCount).designSp * scale,
            minimumTextSize = scale * 52f,
            paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = CountdownStatusColors.cardInk.toArgb()
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
        )

        val dateFontSize = scale * 20f
        drawFittedCenteredText(
            canvas = canvas,
            text = countdownTargetDateLabel(presentation.event.targetDate, Locale.getDefault()),
            cx = rect.centerX(),
            cy = dateTop + dateHeight / 2f + scale,
            maxWidth = cardWidth - dateFontSize,
            preferredTextSize = dateFontSize,
            minimumTextSize = scale * 12f,
            paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = CountdownStatusColors.dateText.toArgb()
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
        )
        canvas.restore()
    }

    /**
     * Builds a fresh stroke-style paint for each call, so stroke settings never leak into the fill
     * paints.
     */
    private fun drawStrokeRoundRect(
        canvas: Canvas,
        rect: RectF,
        radius: Float,
        strokeWidth: Float,
        color: Int
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    /**
     * Shrinks the text in 1 px steps until it fits maxWidth or the size is no longer above the
     * minimum. Text can still overflow at the minimum, and the final size can be up to 1 px below
     * it (26.5 with a minimum of 26 ends at 25.5). If the preferred size is already at or below
     * the minimum, it is used unchanged.
     */
    private fun drawFittedCenteredText(
        canvas: Canvas,
        text: String,
        cx: Float,
        cy: Float,
        maxWidth: Float,
        preferredTextSize: Float,
        minimumTextSize: Float,
        paint: Paint
    ) {
        var textSize = preferredTextSize
        paint.textSize = textSize
        while (textSize > minimumTextSize && paint.measureText(text) > maxWidth) {
            textSize -= 1f
            paint.textSize = textSize
        }
        drawCenteredText(canvas, text, cx, cy, textSize, paint)
    }

    /**
     * The Canvas draws at the baseline, so this shifts the baseline to center the glyphs
     * vertically on cy. With ascent -40 and descent 10, the baseline is cy + 15.
     */
    private fun drawCenteredText(canvas: Canvas, text: String, cx: Float, cy: Float, textSize: Float, paint: Paint) {
        paint.textSize = textSize
        val metrics = paint.fontMetrics
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, paint)
    }

    /**
     * The file name combines the event id and the current epoch millis, so saves of the same event
     * in different milliseconds do not collide.
     */
    internal fun persistBitmap(
        context: Context,
        bitmap: Bitmap,
        eventId: Long,
        coroutineContext: CoroutineContext,
        shouldProceed: () -> Boolean
    ): Uri {
        ensureWriteAllowed(coroutineContext, shouldProceed)
        val fileName = "pelvania-countdown-$eventId-${System.currentTimeMillis()}.png"
        return when (countdownGalleryStorageForApi(Build.VERSION.SDK_INT)) {
            CountdownGalleryStorage.PRIMARY_MEDIA_STORE ->
                saveWithMediaStore(context, bitmap, fileName, coroutineContext, shouldProceed)
            CountdownGalleryStorage.LEGACY_PUBLIC_PICTURES ->
                saveWithLegacyStorage(context, bitmap, fileName, coroutineContext, shouldProceed)
        }
    }

    /**
     * Throws CancellationException if the coroutine was cancelled, or IllegalStateException if
     * shouldProceed returns false; either one aborts the save.
     */
    private fun ensureWriteAllowed(coroutineContext: CoroutineContext, shouldProceed: () -> Boolean) {
        coroutineContext.ensureActive()
        check(shouldProceed()) { "倒数日页面已离开，取消相册保存" }
    }

    /**
     * Inserts a pending gallery row, writes the PNG into it, then clears IS_PENDING to publish it.
     * Any failure after the insert deletes the row, so no empty or hidden entry is left behind.
     */
    private fun saveWithMediaStore(
        context: Context,
        bitmap: Bitmap,
        displayName: String,
        coroutineContext: CoroutineContext,
        shouldProceed: () -> Boolean
    ): Uri {
        ensureWriteAllowed(coroutineContext, shouldProceed)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + COUNTDOWN_SHARE_DIRECTORY + "/"
            )
            // IS_PENDING = 1 keeps the entry hidden from other apps until the update below sets it
            // to 0.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        ensureWriteAllowed(coroutineContext, shouldProceed)
        val uri = resolver.insert(contentUri, values) ?: error("无法创建相册媒体记录")
        return try {
            ensureWriteAllowed(coroutineContext, shouldProceed)
            val output: OutputStream = checkNotNull(resolver.openOutputStream(uri, "w")) { "无法打开相册媒体输出流" }
            output.use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) { "无法写入相册媒体" }
                stream.flush()
            }
            ensureWriteAllowed(coroutineContext, shouldProceed)
            val publishValues = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
            // An update count of 0 means the row was not published, and that is treated as a
            // failure.
            check(resolver.update(uri, publishValues, null, null) > 0) { "无法完成相册媒体保存" }
            uri
        } catch (throwable: Throwable) {
            // A failing delete is swallowed so that the original error is the one rethrown.
            runCatching { resolver.delete(uri, null, null) }
            throw throwable
        }
    }

    /**
     * API 29 (Q) and above use MediaStore with RELATIVE_PATH; 28 and below write a file into the
     * public Pictures directory.
     */
    internal fun countdownGalleryStorageForApi(apiLevel: Int): CountdownGalleryStorage =
        if (apiLevel >= Build.VERSION_CODES.Q) {
            CountdownGalleryStorage.PRIMARY_MEDIA_STORE
        } else {
            CountdownGalleryStorage.LEGACY_PUBLIC_PICTURES
        }

    @Suppress("DEPRECATION")
    private fun saveWithLegacyStorage(
        context: Context,
        bitmap: Bitmap,
        displayName: String,
        coroutineContext: CoroutineContext,
        shouldProceed: () -> Boolean
    ): Uri {
        ensureWriteAllowed(coroutineContext, shouldProceed)
        check(Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { "外部存储不可用" }
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), COUNTDOWN_SHARE_DIRECTORY)
        // mkdirs is attempted only when the directory is missing; a false result then aborts the
        // save.
        if (!directory.exists()) check(directory.mkdirs()) { "无法创建相册目录" }
        val file = File(directory, displayName)
        return try {
            ensureWriteAllowed(coroutineContext, shouldProceed)
            FileOutputStream(file).use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "无法写入相册媒体" }
            }
            ensureWriteAllowed(coroutineContext, shouldProceed)
            // The scan is asynchronous with no callback, so the Uri can be returned before the
            // gallery has indexed the file.
            MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
            Uri.fromFile(file)
        } catch (throwable: Throwable) {
            file.delete()
            throw throwable
        }
    }
}
