/*
 * Turns a co-shoot UI state into an MP4 file in the app cache directory, saves it, and reports
 * whether the save succeeded. export filters out slots with no renderable content and builds a day
 * or month plan on a 648×1152 canvas. It renders that plan on the IO dispatcher through
 * renderCoShootExport, which calls drawSegment for every frame to paint the cells, clip cards,
 * hour caption and caption text. The scope snapshot taken at the start is compared with
 * currentScopeReader at several points: before rendering, around each frame's drawing, and during
 * the save. A mismatch throws. Once the temp file exists, every path out of export deletes it.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import androidx.compose.ui.graphics.toArgb
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.listenBondScrimArgb
import com.pelvania.mobile.lifecapsule.CouplePalette
import com.pelvania.mobile.lifecapsule.LifeCapsuleCacheScope
import com.pelvania.mobile.lifecapsule.LifeCapsuleExportPalette
import com.pelvania.mobile.lifecapsule.LifeCapsulePreparedExportClip
import com.pelvania.mobile.lifecapsule.drawLifeCapsuleExportCard
import com.pelvania.mobile.lifecapsule.prepareLifeCapsuleExportClip
import java.io.File
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When currentScopeReader is null, no scope check is made anywhere, because requireCurrentScope
 * returns at once.
 */
class CoShootExporter(
    internal val context: Context,
    internal val currentScopeReader: (() -> CoShootScope?)? = null,
) {
    /**
     * The scope check below runs before the try block, so a changed scope at that point throws out
     * of export instead of returning false. Progress runs from renderCoShootExport's values up to
     * 0.96, then to 1 only after a successful save.
     */
    suspend fun export(
        state: CoShootUiState,
        colors: ListenBondColors,
        onProgress: suspend (Float) -> Unit = {},
        onSaving: suspend () -> Unit = {},
    ): Boolean {
        val sourceSnapshot = state.scope
        requireCurrentScope(sourceSnapshot)
        val canvas = CoShootExportCanvas(width = 648, height = 1152)
        // Only slots with renderable content count. Their keys become availableSlots, so the plan
        // cannot place a slot that has nothing to draw.
        val exportableSlots = state.slots.values.filter { it.hasRenderableContent }
        val exportableKeys = exportableSlots.map { it.key }.toSet()
        val month = YearMonth.from(state.selectedDate)
        val weekday = state.selectedDate.dayOfWeek
        val weekdayOccurrences = coShootWeekdayOccurrences(month, weekday)
        val plan = when (state.viewMode) {
            CoShootViewMode.DAY -> {
                // Slot durations are converted from seconds to milliseconds, so 3 s becomes 3000
                // ms.
                val durations = exportableSlots.associate { slot -> slot.key to slot.durationSeconds * 1_000L }
                buildCoShootDayExportPlan(
                    anchorDate = state.selectedDate,
                    orderedHours = state.orderedHours,
                    participantMode = state.participantMode,
                    availableSlots = exportableKeys,
                    canvas = canvas,
                    sourceDurationsMs = durations,
                )
            }

            CoShootViewMode.MONTH -> {
                val durations = exportableSlots.associate { slot -> slot.key to slot.durationSeconds * 1_000L }
                buildCoShootMonthExportPlan(
                    anchorDate = state.selectedDate,
                    dates = weekdayOccurrences,
                    orderedHours = state.orderedHours,
                    participantMode = state.participantMode,
                    availableSlots = exportableKeys,
                    canvas = canvas,
                    sourceDurationsMs = durations,
                )
            }
        }
        // Returning here happens before any temp file is created, so there is nothing to clean up.
        if (!plan.hasExportableContent) return false

        // This is null when there is no snapshot or when it has no cache-scope form. It is passed
        // on to clip preparation unchanged.
        val expectedCacheScope = sourceSnapshot?.toLifeCapsuleCacheScopeOrNull()
        val outputFile = File.createTempFile("co-shoot-export-", ".mp4", context.cacheDir)
        try {
            val exportSlots = exportableSlots.associateBy { it.key }
            val rendered = renderPlan(
                plan = plan,
                sourceStates = exportSlots,
                requestedScope = sourceSnapshot,
                expectedScope = expectedCacheScope,
                colors = colors,
                outputFile = outputFile,
                onProgress = onProgress,
            )
            if (!rendered) {
                outputFile.delete()
                return false
            }
            // The 0.96 mark is reached only after rendering succeeds. The last step to 1 depends
            // on the save.
            onProgress(0.96f)
            onSaving()
            val saved = withContext(Dispatchers.IO) {
                exportSaved(
                    requestedScope = sourceSnapshot,
                    outputFile = outputFile,
                )
            }
            outputFile.delete()
            if (saved) onProgress(1f)
            return saved
        } catch (cancelled: CancellationException) {
            outputFile.delete()
            throw cancelled
        } catch (_: Exception) {
            outputFile.delete()
            return false
        }
    }

    private suspend fun renderPlan(
        plan: CoShootExportPlan,
        sourceStates: Map<CoShootSlotKey, CoShootSlotState>,
        requestedScope: CoShootScope?,
        expectedScope: LifeCapsuleCacheScope?,
        colors: ListenBondColors,
        outputFile: File,
        onProgress: suspend (Float) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        // For every frame, the lambda binds the palette after a scope check, maps the frame index
        // to a time at 20 fps, and draws with a fresh prepared-clip map. It returns true on the
        // segment's last frame. For a 120 ms segment, frame 1 gives the next time 100 < 120, which
        // is false. Frame 2 gives the next time 150, clamped to 120, which is true. That makes
        // three frames, matching framesFor.
        renderCoShootExport(
            outputRef = outputFile,
            sourceStates = sourceStates,
            plan = plan,
            colors = colors,
            onProgress = onProgress,
            drawSegment = { canvas, segment, required, colors, onProgress, target ->
                val palette = boundExportPalette(colors, target.scopeSnapshot)
                val segmentTimeMs = at(segment.durationMs, required.frame, 20)
                val prepared = mutableMapOf<CoShootSlotKey, LifeCapsulePreparedExportClip?>()
                try {
                    drawSegment(
                        canvas = canvas,
                        segment = segment,
                        segmentTimeMs = segmentTimeMs,
                        sourceStates = sourceStates,
                        prepared = prepared,
                        expectedScope = expectedScope,
                        palette = palette,
                    )
                } finally {
                    // The scope is checked again after drawing, even when drawing threw. If this
                    // check throws, its exception replaces the one raised by drawing.
                    target.scopeSnapshot.verifyCurrent()
                }
                at(segment.durationMs, required.frame + 1, 20) >= segment.durationMs
            },
            requestedScope = requestedScope,
        )
    }

    /**
     * Returns only the keys whose card was actually drawn. Cells that are skipped, missing or
     * failed leave the background fill from the first step visible.
     */
    internal fun drawSegment(
        canvas: Canvas,
        segment: CoShootExportSegment,
        segmentTimeMs: Long,
        sourceStates: Map<CoShootSlotKey, CoShootSlotState>,
        prepared: MutableMap<CoShootSlotKey, LifeCapsulePreparedExportClip?>,
        expectedScope: LifeCapsuleCacheScope?,
        palette: LifeCapsuleExportPalette,
    ): Set<CoShootSlotKey> {
        canvas.drawColor(palette.background)
        val rendered = mutableSetOf<CoShootSlotKey>()
        val blackFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.background
            style = Paint.Style.FILL
        }
        // Cells are drawn in list order, so later cells paint over earlier ones where their rects
        // overlap.
        segment.cells.forEach { cell ->
            if (cell.isBlackFill) {
                canvas.drawRect(
                    cell.rect.left,
                    cell.rect.top,
                    cell.rect.right,
                    cell.rect.bottom,
                    blackFillPaint,
                )
                return@forEach
            }
            // A slot is looked up by the cell's date and owner plus the segment's hour, so every
            // cell in a segment shares one hour.
            val key = CoShootSlotKey(date = cell.date, hour = segment.hour, owner = cell.owner)
            // A cell with no source state is painted with the background colour, just like an
            // explicit black-fill cell.
            val state = sourceStates[key] ?: run {
                canvas.drawRect(
                    cell.rect.left,
                    cell.rect.top,
                    cell.rect.right,
                    cell.rect.bottom,
                    blackFillPaint,
                )
                return@forEach
            }
            // A clip that failed to prepare is cached as null so it is not retried.
            val clip = if (prepared.containsKey(key)) {
                prepared[key]
            } else {
                prepareLifeCapsuleExportClip(
                    context = context,
                    source = state.toLegacyLifeCapsuleClip(),
                    expectedScope = expectedScope,
                ).also { prepared[key] = it }
            }
            // A clip that could not be prepared leaves the cell as plain background, with no
            // captions.
            if (clip == null) return@forEach
            // When the card cannot be drawn at this time, both captions are skipped and the key is
            // left out of the result.
            if (!drawLifeCapsuleExportCard(
                    canvas,
                    RectF(cell.rect.left, cell.rect.top, cell.rect.right, cell.rect.bottom),
                    clip,
                    segmentTimeMs,
                    palette,
                )
            ) {
                return@forEach
            }
            // The hour caption is drawn first, centred in the cell. The text caption then goes on
            // top, in a scrim at the bottom.
            drawCoShootExportTimeCaption(
                canvas,
                RectF(cell.rect.left, cell.rect.top, cell.rect.right, cell.rect.bottom),
                segment.hour,
            )
            drawCoShootExportCaption(
                canvas,
                RectF(cell.rect.left, cell.rect.top, cell.rect.right, cell.rect.bottom),
                state.caption,
                palette,
            )
            rendered += key
        }
        return rendered
    }

    /**
     * For a 288-pixel-high cell, the text size is 288 × 0.12 = 34.56, which lies within the 20–42
     * clamp.
     */
    private fun drawCoShootExportTimeCaption(canvas: Canvas, rect: RectF, hour: Int) {
        val text = coShootTimeCaption(hour)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = listenBondOnMediaTextColor().toArgb()
            textAlign = Paint.Align.CENTER
            textSize = (rect.height() * 0.12f).coerceIn(20f, 42f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            clearShadowLayer()
        }
        val metrics = paint.fontMetrics
        // The ascent is negative, so subtracting half of (ascent + descent) moves the baseline
        // down. This centres the glyphs on centerY instead of sitting them on it.
        val baseline = rect.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, rect.centerX(), baseline, paint)
    }

    /**
     * When coShootCaptionLines yields no lines, nothing is drawn, not even the scrim.
     */
    private fun drawCoShootExportCaption(
        canvas: Canvas,
        rect: RectF,
        caption: String,
        palette: LifeCapsuleExportPalette,
    ) {
        val lines = coShootCaptionLines(caption)
        if (lines.isEmpty()) return
        // For a 324×288 cell, the padding is 19.44, the line gap 10.08, the line height 21.6 and
        // the text size 14.976.
        val horizontalPadding = (rect.width() * 0.06f).coerceAtLeast(12f)
        val lineGap = (rect.height() * 0.035f).coerceIn(8f, 18f)
        val lineHeight = (rect.height() * 0.075f).coerceIn(18f, 30f)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.textPrimary
            textAlign = Paint.Align.CENTER
            textSize = (rect.height() * 0.052f).coerceIn(14f, 22f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        val maxTextWidth = (rect.width() - horizontalPadding * 2f).coerceAtLeast(1f)
        // Shrink the text until every line fits or the minimum size is reached.
        while (lines.any { paint.measureText(it) > maxTextWidth } && paint.textSize > 11f) {
            // Each pass cuts the size by 10%. The last pass can leave it a little under 11, for
            // example 11.5 becomes 10.35.
            paint.textSize *= 0.9f
        }

        // Two gaps plus one line height per line. For two lines in a 288-high cell, this gives 2 ×
        // 10.08 + 2 × 21.6 = 63.36.
        val blockHeight = lineGap * 2f + lineHeight * lines.size
        // The scrim is inset from the sides by 0.45 of the padding and raised from the bottom by
        // 0.25 of it. Its height equals blockHeight.
        val scrim = RectF(
            rect.left + horizontalPadding * 0.45f,
            rect.bottom - blockHeight - horizontalPadding * 0.25f,
            rect.right - horizontalPadding * 0.45f,
            rect.bottom - horizontalPadding * 0.25f,
        )
        val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = listenBondScrimArgb(0.64f)
            style = Paint.Style.FILL
        }
        canvas.drawRoundRect(scrim, 18f, 18f, scrimPaint)

        val metrics = paint.fontMetrics
        // The lines are centred as a block inside the scrim. The first baseline sits half the
        // block's extra line heights above the centre, adjusted by the same glyph-centring offset
        // as the time caption.
        val firstBaseline = scrim.centerY() -
            ((lines.size - 1) * lineHeight) / 2f -
            (metrics.ascent + metrics.descent) / 2f
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, scrim.centerX(), firstBaseline + index * lineHeight, paint)
        }
    }

    /**
     * With a reader present, a null expected scope always throws. Otherwise the check passes only
     * when the current scope's stableKey equals the expected one.
     */
    internal fun requireCurrentScope(expectedScope: CoShootScope?) {
        val reader = currentScopeReader ?: return
        val currentScope = reader()
        if (expectedScope == null || currentScope?.stableKey != expectedScope.stableKey) {
            throw IllegalArgumentException("生活范围已变化，已取消旧导出。")
        }
    }

    // Saves the encoded file through CoShootExportSaved, which checks the scope before the commit.
    private suspend fun CoroutineScope.exportSaved(requestedScope: CoShootScope?, outputFile: File): Boolean =
        CoShootExportSaved(this@CoShootExporter, requestedScope, outputFile)(this)

    /**
     * Lets a nullable snapshot check itself against the current scope.
     */
    private fun CoShootScope?.verifyCurrent() = requireCurrentScope(this)

    // Binds the shared couple palette to the export's colours once the scope is known to be current,
    // so a stale export never rebinds it; media text and scrim come from the media colours.
    private fun boundExportPalette(colors: ListenBondColors, scopeSnapshot: CoShootScope?): LifeCapsuleExportPalette {
        // The check comes before the bind, so the shared CouplePalette is not rebound for a scope
        // that is no longer current.
        scopeSnapshot.verifyCurrent()
        CouplePalette.bind(colors)
        return LifeCapsuleExportPalette(
            background = android.graphics.Color.BLACK,
            placeholderFill = CouplePalette.emptyTile.toArgb(),
            placeholderStroke = CouplePalette.panelBorder.toArgb(),
            textPrimary = CouplePalette.onMediaTextPrimary.toArgb(),
            textSecondary = CouplePalette.onMediaTextSecondary.toArgb(),
            mediaScrim = CouplePalette.mediaScrim.toArgb(),
        )
    }

    // Time of a frame within its segment at the given frame rate, never past the segment's end.
    private fun at(durationMs: Long, frame: Int, framesPerSecond: Int): Long =
        (frame * 1_000L / framesPerSecond).coerceAtMost(durationMs)

    /**
     * Rounds duration × 20 / 1000 up, with at least one frame. So 1000 ms gives 20 frames, 120 ms
     * gives 3 and 0 ms gives 1.
     */
    internal fun framesFor(segment: CoShootExportSegment): Int =
        ((segment.durationMs * 20 + 999L) / 1_000L).toInt().coerceAtLeast(1)
}
