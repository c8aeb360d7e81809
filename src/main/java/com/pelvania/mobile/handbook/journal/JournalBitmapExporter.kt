/*
 * Rasterizes one journal page into an ARGB_8888 bitmap. render sizes the bitmap and derives
 * unitScale from the page's canvas width. It then optionally paints a white base, a transformed
 * pattern and the title, and draws the filtered elements in zIndex order, each inside the frame
 * set by withElementTransform. Image elements are loaded through Coil before their frame is
 * opened, and each per-element bitmap is recycled after drawing; if any step fails, the output
 * bitmap is recycled and the error rethrown. Colour roles become ints through colorFor, which
 * resolveJournalExportPatternColor also exposes outside the object.
 */
package com.pelvania.mobile.handbook.journal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import coil.Coil
import coil.request.ImageRequest
import com.pelvania.mobile.sticker.pelvaniaStickerById
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Holds no mutable state; every call builds its own paints, paths and bitmaps.
 */
object JournalBitmapExporter {
    /**
     * Upper bound on ruled lines across the vertical span of a LINED background; line spacing is
     * multiplied up until the count fits.
     */
    private const val MAX_LINE_SAMPLES = 192f
    /**
     * Upper bound on grid lines, or dot rows and columns, per axis for GRID and DOT_GRID; pattern
     * spacing is multiplied up until the count fits.
     */
    private const val MAX_PATTERN_AXIS_SAMPLES = 96f

    /**
     * Returns a new bitmap owned by the caller. On any exception, including cancellation or an
     * unreadable image, the partly drawn bitmap is recycled before rethrowing. A null elementIds
     * draws every renderable element, and an empty set draws only the background. The bitmap size
     * comes from resolveJournalExportDimensions rather than directly from outputWidth and
     * outputHeight.
     */
    suspend fun render(
        context: Context,
        page: JournalPage,
        repository: SharedJournalRepository,
        colors: JournalExportColors,
        outputWidth: Int,
        outputHeight: Int,
        displayDensity: Float,
        includePageBackground: Boolean = true,
        elementIds: Set<String>? = null,
    ): Bitmap {
        val dimensions = resolveJournalExportDimensions(outputWidth, outputHeight)
        val bitmapWidth = dimensions.width
        val bitmapHeight = dimensions.height
        // Page units to pixels: a canvasWidth of 400 and a 1200 px wide bitmap give unitScale 3.
        // The floor of 1 avoids dividing by zero for an empty canvas. Vertical positions use the
        // same factor, so content keeps its proportions.
        val unitScale = bitmapWidth / page.canvasWidth.coerceAtLeast(1f)

        // Bitmap creation, image loading and all drawing run on Dispatchers.Default.
        return withContext(Dispatchers.Default) {
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(bitmap)
                if (includePageBackground) {
                    drawBackground(
                        canvas = canvas,
                        backgroundType = page.effectiveBackgroundType(),
                        backgroundTransform = page.effectiveBackgroundTransform(),
                        backgroundColorRole = page.backgroundColorRole,
                        width = bitmapWidth.toFloat(),
                        height = bitmapHeight.toFloat(),
                        colors = colors,
                        patternScale = unitScale,
                        density = displayDensity,
                    )
                    drawPageTitle(
                        canvas = canvas,
                        title = page.title,
                        color = colors.onSurface,
                        unitScale = unitScale,
                        displayDensity = displayDensity,
                    )
                } else {
                    // CLEAR mode zeroes every pixel, so only the elements end up non-transparent.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                }

                // Elements are filtered by isJournalExportRenderable and the optional id set, then
                // drawn lowest zIndex first so that higher ones paint over them. sortedBy is
                // stable, so elements with equal zIndex keep their list order.
                page.elements
                    .filter { element -> element.isJournalExportRenderable() && (elementIds == null || element.id in elementIds) }
                    .sortedBy { it.zIndex }
                    .forEach { element ->
                        val imageBitmap = if (element is PageElement.ImageElement) {
                            // The image is requested at its on-screen pixel size including
                            // element.scale. For example, width 100, unitScale 3 and scale 1.5
                            // give 450 px. Each side is at least 1 px.
                            val targetWidth = (element.width * unitScale * element.scale)
                                .roundToInt()
                                .coerceAtLeast(1)
                            val targetHeight = (element.height * unitScale * element.scale)
                                .roundToInt()
                                .coerceAtLeast(1)
                            // The image is loaded before the frame is opened because loading
                            // suspends and the transform block does not. A null result aborts the
                            // whole export with IllegalStateException, so image elements reach
                            // drawImageElement with a loaded bitmap.
                            loadImageBitmap(
                                context = context,
                                repository = repository,
                                element = element,
                                targetWidth = targetWidth,
                                targetHeight = targetHeight,
                            ) ?: throw IllegalStateException("手记图片暂时无法读取：${element.id}")
                        } else {
                            null
                        }
                        try {
                            withElementTransform(canvas, element, unitScale) {
                                // FormatElement and VideoElement produce no pixels in the export.
                                when (element) {
                                    is PageElement.FormatElement -> Unit
                                    is PageElement.TextElement ->
                                        drawTextElement(canvas, element, colors, unitScale, displayDensity)
                                    is PageElement.ImageElement ->
                                        drawImageElement(canvas, element, imageBitmap, colors, unitScale)
                                    is PageElement.VideoElement -> Unit
                                    is PageElement.StickerElement ->
                                        drawStickerElement(context, canvas, element, colors, unitScale)
                                    is PageElement.BrushElement ->
                                        drawBrushElement(canvas, element, colors, unitScale)
                                }
                            }
                        } finally {
                            // The loaded copy is freed even if drawing throws, so at most one
                            // loaded image bitmap is alive at a time.
                            if (imageBitmap != null && !imageBitmap.isRecycled) {
                                imageBitmap.recycle()
                            }
                        }
                    }
                bitmap
            } catch (error: Throwable) {
                // Any failure, coroutine cancellation included, frees the output bitmap before the
                // error propagates.
                bitmap.recycle()
                throw error
            }
        }
    }

    /**
     * Returns null when no media source resolves or Coil throws an ordinary exception.
     * Cancellation is rethrown so the calling coroutine stops. The source is built from both the
     * local uri and the repository's remote URL and authorization header, and its headers are
     * copied onto the request.
     */
    private suspend fun loadImageBitmap(
        context: Context,
        repository: SharedJournalRepository,
        element: PageElement.ImageElement,
        targetWidth: Int,
        targetHeight: Int,
    ): Bitmap? {
        val source = resolveJournalMediaSource(
            localUri = element.uri,
            remoteUrl = repository.mediaReadUrl(element.mediaKey),
            authorizationHeader = repository.mediaReadAuthorizationHeader(),
        ) ?: return null
        return try {
            // allowHardware(false) is needed because hardware bitmaps cannot be drawn onto a
            // software Canvas like the export bitmap.
            val request = ImageRequest.Builder(context)
                .data(source.uri)
                .allowHardware(false)
                .size(targetWidth, targetHeight)
                .apply {
                    source.headers.forEach { (key, value) -> addHeader(key, value) }
                }
                .build()
            // The drawable is copied at its intrinsic size, which can differ from the requested
            // size; drawImageElement then crops and scales it into the frame.
            Coil.imageLoader(context).execute(request).drawable?.toBitmap()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    /**
     * Renders any drawable into a new bitmap. Drawables without an intrinsic size report -1, so
     * both sides are floored at 1 to keep createBitmap from throwing.
     */
    private fun Drawable.toBitmap(): Bitmap {
        val drawableWidth = intrinsicWidth.coerceAtLeast(1)
        val drawableHeight = intrinsicHeight.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        setBounds(0, 0, drawableWidth, drawableHeight)
        draw(canvas)
        return bitmap
    }

    /**
     * Moves the origin to the element's x,y in pixels, then rotates in degrees and scales
     * uniformly about the centre of the unscaled element box. Drawers can then paint in local
     * coordinates starting at 0,0. For example, x 10, y 20, width 100, height 50 and unitScale 2
     * put the origin at 40,40 px (20,40) with the pivot at local 100,50.
     */
    private fun withElementTransform(
        canvas: Canvas,
        element: PageElement,
        unitScale: Float,
        block: () -> Unit,
    ) {
        canvas.save()
        canvas.translate(element.x * unitScale, element.y * unitScale)
        val contentWidth = element.width * unitScale
        val contentHeight = element.height * unitScale
        val centerX = contentWidth / 2f
        val centerY = contentHeight / 2f
        canvas.rotate(element.rotation, centerX, centerY)
        canvas.scale(element.scale, element.scale, centerX, centerY)
        block()
        canvas.restore()
    }

    /**
     * Always starts with an opaque white fill, whatever the colour role; only the pattern uses
     * backgroundColorRole. patternScale is the page-to-pixel factor. It multiplies both the
     * transform's offsets and the cell sizes, so the pattern keeps its size relative to content at
     * any output resolution.
     */
    internal fun drawBackground(
        canvas: Canvas,
        backgroundType: JournalBackgroundType,
        backgroundTransform: JournalBackgroundTransform = JournalBackgroundTransform(),
        backgroundColorRole: JournalTextColorRole = JournalTextColorRole.ON_SURFACE,
        width: Float,
        height: Float,
        colors: JournalExportColors,
        patternScale: Float,
        density: Float,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
        canvas.drawRect(0f, 0f, width, height, paint)
        if (backgroundType == JournalBackgroundType.BLANK) return

        // The transform is normalized against the canvas size in page units. Pixels are divided by
        // patternScale, which is floored at 0.0001 to avoid dividing by zero.
        val normalizedTransform = backgroundTransform.normalized(
            width / patternScale.coerceAtLeast(0.0001f),
            height / patternScale.coerceAtLeast(0.0001f),
        )
        val pivotX = width / 2f
        val pivotY = height / 2f
        // The 0.1 floor applies only to the margin calculation; canvas.scale below uses the
        // normalized scale directly.
        val scale = normalizedTransform.scale.coerceAtLeast(0.1f)
        // The pattern covers a square of half-side margin around the centre. Its size is twice the
        // larger side divided by scale, plus both pixel offsets, and never less than twice the
        // larger side, so rotation, zooming out or shifting leave no bare edge. For example,
        // 1000x800 at scale 0.5 with offsets 30 and -20 px gives 4000 + 50 = 4050.
        val margin = (
            max(width, height) * 2f / scale +
                (abs(normalizedTransform.offsetX * patternScale) + abs(normalizedTransform.offsetY * patternScale))
        ).coerceAtLeast(max(width, height) * 2f)
        val left = pivotX - margin
        val right = pivotX + margin
        val top = pivotY - margin
        val bottom = pivotY + margin
        // Dots and grid cells share one spacing, ruled lines use another; both widen so the sample count stays bounded.
        val patternCellPx = (32f * density * patternScale).coerceAtLeast(1f)
        val lineCellPx = (40f * density * patternScale).coerceAtLeast(1f)
        val spanX = (right - left).coerceAtLeast(0f)
        val spanY = (bottom - top).coerceAtLeast(0f)
        // With margin 4050 the span is 8100. At density 2 and patternScale 1 a cell is 64 px: 8100
        // / 64 ≈ 126.6, divided by 96 ≈ 1.32, ceil 2. Spacing becomes 128 px, giving about 63
        // lines per axis.
        val patternMultiplier = ceil(
            max(spanX / patternCellPx, spanY / patternCellPx) / MAX_PATTERN_AXIS_SAMPLES,
        ).coerceAtLeast(1f)
        // Ruled lines run only horizontally, so only the vertical span counts. With 80 px cells
        // and an 8100 span, about 101 lines fit under 192, and the multiplier stays 1.
        val lineMultiplier = ceil(spanY / lineCellPx / MAX_LINE_SAMPLES).coerceAtLeast(1f)
        val patternSpacing = patternCellPx * patternMultiplier
        val lineSpacing = lineCellPx * lineMultiplier
        // Stroke width and dot radius follow density and page scale but never drop below 1 px, so
        // patterns stay visible on small exports.
        val strokeWidth = (1f * density * patternScale).coerceAtLeast(1f)
        val dotRadius = (1.25f * density * patternScale).coerceAtLeast(1f)
        val patternPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = resolveJournalExportPatternColor(colors, backgroundColorRole)
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }

        // Canvas concatenates each call onto the current matrix, so points are scaled first, then
        // rotated about the bitmap centre, then offset.
        canvas.save()
        canvas.translate(normalizedTransform.offsetX * patternScale, normalizedTransform.offsetY * patternScale)
        canvas.rotate(normalizedTransform.rotation, pivotX, pivotY)
        canvas.scale(normalizedTransform.scale, normalizedTransform.scale, pivotX, pivotY)
        when (backgroundType) {
            JournalBackgroundType.LINED -> {
                var y = top + lineSpacing
                while (y < bottom) {
                    canvas.drawLine(left, y, right, y, patternPaint)
                    y += lineSpacing
                }
            }
            JournalBackgroundType.GRID -> {
                var x = left + patternSpacing
                while (x < right) {
                    canvas.drawLine(x, top, x, bottom, patternPaint)
                    x += patternSpacing
                }
                var y = top + patternSpacing
                while (y < bottom) {
                    canvas.drawLine(left, y, right, y, patternPaint)
                    y += patternSpacing
                }
            }
            // Each axis holds at most MAX_PATTERN_AXIS_SAMPLES positions, so the dot count stays
            // under 96 × 96.
            JournalBackgroundType.DOT_GRID -> {
                // Dots are filled circles, so this paint switches from STROKE to FILL; the paint
                // is local to this call.
                patternPaint.style = Paint.Style.FILL
                var x = left + patternSpacing
                while (x < right) {
                    var y = top + patternSpacing
                    while (y < bottom) {
                        canvas.drawCircle(x, y, dotRadius, patternPaint)
                        y += patternSpacing
                    }
                    x += patternSpacing
                }
            }
            JournalBackgroundType.BLANK -> Unit
        }
        canvas.restore()
    }

    /**
     * Draws at most the first 20 chars of the trimmed title in bold, and nothing for a blank
     * title. The left inset doubles as the top inset, with the baseline one text size below it.
     * For example, density 2 and unitScale 1 give size 40 px, inset 48 and baseline 88.
     */
    private fun drawPageTitle(canvas: Canvas, title: String, color: Int, unitScale: Float, displayDensity: Float) {
        val visibleTitle = title.trim().take(20)
        if (visibleTitle.isEmpty()) return
        val textSize = (20f * displayDensity * unitScale).coerceAtLeast(1f)
        val left = (24f * displayDensity * unitScale).coerceAtLeast(1f)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            this.textSize = textSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText(visibleTitle, left, left + textSize, paint)
    }

    /**
     * Lays out text with StaticLayout, wrapping at the element width minus padding on both sides,
     * and draws it from the padded corner. Height is not limited, so extra lines extend below the
     * element box. The size is fontSizeSp times displayDensity and unitScale.
     */
    private fun drawTextElement(
        canvas: Canvas,
        element: PageElement.TextElement,
        colors: JournalExportColors,
        unitScale: Float,
        displayDensity: Float,
    ) {
        val displayText = journalExportText(element)
        val textSize = (element.fontSizeSp * displayDensity * unitScale).coerceAtLeast(1f)
        val padding = (6f * displayDensity * unitScale).coerceAtLeast(1f)
        // For example, width 150 units, unitScale 2 and density 2 give 24 px padding and a layout
        // width of 300 - 48 = 252 px. The floor of 1 keeps the layout width positive.
        val layoutWidth = (element.width * unitScale - padding * 2f).roundToInt().coerceAtLeast(1)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.colorFor(element.colorRole)
            this.textSize = textSize
            typeface = journalTypeface(element.fontFamilyName, element.bold, element.italic)
            isUnderlineText = element.underline
            isStrikeThruText = element.strikethrough
        }
        val layout = StaticLayout.Builder.obtain(displayText, 0, displayText.length, paint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .build()
        canvas.save()
        canvas.translate(padding, padding)
        layout.draw(canvas)
        canvas.restore()
    }

    /**
     * Fills the element box with the bitmap, center-cropped to the box's aspect ratio. A missing
     * or empty bitmap gets a labelled placeholder instead.
     */
    private fun drawImageElement(
        canvas: Canvas,
        element: PageElement.ImageElement,
        bitmap: Bitmap?,
        colors: JournalExportColors,
        unitScale: Float,
    ) {
        val destination = RectF(0f, 0f, element.width * unitScale, element.height * unitScale)
        if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
            drawPlaceholder(canvas, destination, colors, "图片")
            return
        }
        canvas.drawBitmap(
            bitmap,
            centerCropSource(bitmap, destination.width(), destination.height()),
            destination,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    }

    /**
     * Decodes the sticker's drawable resource afresh on each call. An unknown id or an undecodable
     * resource draws a placeholder labelled with the sticker label, or a default when the label is
     * blank. The bitmap is fitted, keeping its aspect ratio, into a box inset by 6 page units that
     * is not scaled by density, and is recycled after drawing.
     */
    private fun drawStickerElement(
        context: Context,
        canvas: Canvas,
        element: PageElement.StickerElement,
        colors: JournalExportColors,
        unitScale: Float,
    ) {
        val padding = 6f * unitScale
        val destination = RectF(
            padding,
            padding,
            element.width * unitScale - padding,
            element.height * unitScale - padding,
        )
        val drawableId = pelvaniaStickerById(element.stickerId)?.drawableRes
        val bitmap = drawableId?.let { BitmapFactory.decodeResource(context.resources, it) }
        if (bitmap == null) {
            drawPlaceholder(canvas, destination, colors, element.label.takeIf { it.isNotBlank() } ?: "表情")
            return
        }
        try {
            canvas.drawBitmap(
                bitmap,
                null,
                fitRect(bitmap.width, bitmap.height, destination),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Smooths the stroke with quadratic segments: each inner point is a control point, and each
     * segment ends at the midpoint to the next point. A final straight line reaches the last
     * point. A single point becomes a zero-length line, which the ROUND cap renders as a dot.
     */
    private fun drawBrushElement(
        canvas: Canvas,
        element: PageElement.BrushElement,
        colors: JournalExportColors,
        unitScale: Float,
    ) {
        if (element.points.isEmpty()) return
        val path = Path()
        val first = element.points.first()
        path.moveTo(first.x * unitScale, first.y * unitScale)
        if (element.points.size == 1) {
            path.lineTo(first.x * unitScale, first.y * unitScale)
        } else {
            // For points A, B, C, D: move to A, curve via B to mid(B,C), curve via C to mid(C,D),
            // then line to D. With two points the loop is empty and a straight line is drawn.
            for (index in 1 until element.points.lastIndex) {
                val point = element.points[index]
                val next = element.points[index + 1]
                path.quadTo(
                    point.x * unitScale,
                    point.y * unitScale,
                    (point.x + next.x) * unitScale / 2f,
                    (point.y + next.y) * unitScale / 2f,
                )
            }
            val last = element.points.last()
            path.lineTo(last.x * unitScale, last.y * unitScale)
        }
        // Each brush style sets a base alpha that opacity then scales.
        val alpha = when (element.brushStyle) {
            JournalBrushStyle.PEN -> 255
            JournalBrushStyle.MARKER -> 184
            JournalBrushStyle.HIGHLIGHTER -> 92
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.colorFor(element.colorRole)
            // Alpha is assigned after color because setting color replaces the alpha channel. For
            // example, a highlighter at opacity 0.5 gets 92 × 0.5 = 46.
            this.alpha = (alpha * element.opacity.coerceIn(0f, 1f)).roundToInt()
            style = Paint.Style.STROKE
            strokeWidth = (element.strokeWidth * unitScale).coerceAtLeast(1f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Fills a rounded box in surfaceContainerHigh and draws the label centred horizontally. The
     * text size is 12% of the shorter side. The y value passed is the baseline, so the label sits
     * just above centre.
     */
    private fun drawPlaceholder(canvas: Canvas, destination: RectF, colors: JournalExportColors, label: String) {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.surfaceContainerHigh
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(destination, 16f, 16f, fill)
        val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = colors.onSurfaceVariant
            textSize = min(destination.width(), destination.height()) * 0.12f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(label, destination.centerX(), destination.centerY(), text)
    }

    /**
     * Chooses the largest centred source rect with the destination's aspect ratio, so drawBitmap
     * fills the box without distortion. For example, a 400x200 bitmap into a 100x100 box has ratio
     * 2 > 1, which gives width 200, left 100 and Rect(100, 0, 300, 200).
     */
    private fun centerCropSource(bitmap: Bitmap, destinationWidth: Float, destinationHeight: Float): Rect {
        val sourceRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
        val destinationRatio = destinationWidth / destinationHeight.coerceAtLeast(1f)
        return if (sourceRatio > destinationRatio) {
            val sourceWidth = (bitmap.height * destinationRatio).roundToInt().coerceIn(1, bitmap.width)
            val left = (bitmap.width - sourceWidth) / 2
            Rect(left, 0, left + sourceWidth, bitmap.height)
        } else {
            val sourceHeight = (bitmap.width / destinationRatio).roundToInt().coerceIn(1, bitmap.height)
            val top = (bitmap.height - sourceHeight) / 2
            Rect(0, top, bitmap.width, top + sourceHeight)
        }
    }

    /**
     * Returns the largest rect with the bitmap's aspect ratio that fits inside destination,
     * centred. For example, 200x100 into 120x120 gives scale min(0.6, 1.2) = 0.6 and a 120x60 rect
     * whose top is centerY - 30.
     */
    private fun fitRect(bitmapWidth: Int, bitmapHeight: Int, destination: RectF): RectF {
        val scale = min(
            destination.width() / bitmapWidth.toFloat().coerceAtLeast(1f),
            destination.height() / bitmapHeight.toFloat().coerceAtLeast(1f),
        )
        val width = bitmapWidth * scale
        val height = bitmapHeight * scale
        return RectF(
            destination.centerX() - width / 2f,
            destination.centerY() - height / 2f,
            destination.centerX() + width / 2f,
            destination.centerY() + height / 2f,
        )
    }

    private fun journalExportText(element: PageElement.TextElement): String {
        return formatJournalListText(element.text, element.listStyle)
    }

    /**
     * Matches the family name case-insensitively against built-in families. "cursive" maps to
     * SANS_SERIF, and any other unmatched name falls back to DEFAULT.
     */
    private fun journalTypeface(name: String, bold: Boolean, italic: Boolean): Typeface {
        val family = when (name.lowercase(Locale.getDefault())) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            "cursive" -> Typeface.SANS_SERIF
            else -> Typeface.DEFAULT
        }
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        return Typeface.create(family, style)
    }

    /**
     * An entry in journalPalette overrides the role. Otherwise named colours fall back to theme
     * colours; for example, BLUE and YELLOW both become primary.
     */
    internal fun JournalExportColors.colorFor(role: JournalTextColorRole): Int {
        return journalPalette[role] ?: when (role) {
            JournalTextColorRole.ON_SURFACE -> onSurface
            JournalTextColorRole.PRIMARY -> primary
            JournalTextColorRole.SECONDARY -> secondary
            JournalTextColorRole.TERTIARY -> tertiary
            JournalTextColorRole.ERROR -> error
            JournalTextColorRole.BLACK -> onSurface
            JournalTextColorRole.RED -> error
            JournalTextColorRole.ORANGE -> tertiary
            JournalTextColorRole.YELLOW -> primary
            JournalTextColorRole.GREEN -> secondary
            JournalTextColorRole.BLUE -> primary
            JournalTextColorRole.PURPLE -> tertiary
            JournalTextColorRole.PINK -> error
        }
    }
}

/**
 * Top-level wrapper that lets code outside the object call the member extension colorFor without
 * its own with block.
 */
internal fun resolveJournalExportPatternColor(
    colors: JournalExportColors,
    role: JournalTextColorRole,
): Int = with(JournalBitmapExporter) { colors.colorFor(role) }
