/*
 * Computes the geometry for the co-shoot month view. Spacing comes from a base gap scaled by a
 * coordinate factor, and it supplies the row and column gaps for calculateCoShootMonthLayout. That
 * function builds one row per date: single mode has one centred cell capped to 16:9, and couple
 * mode has two side-by-side cells. It also reports the content height and whether that overflows.
 * centerCropForCoShoot maps a source frame onto a destination cell.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.time.LocalDate

private const val CO_SHOOT_BASE_LAYOUT_GAP = 8f
private const val CO_SHOOT_REFERENCE_SCREEN_WIDTH = 360f

fun coShootLayoutSpacing(
    baseGap: Float = CO_SHOOT_BASE_LAYOUT_GAP,
    coordinateScale: Float = 1f,
): CoShootLayoutSpacing {
    // One value serves both gaps, and a negative base or scale clamps to 0. For example, base 8 at
    // scale 3 gives 24.
    val horizontalGap = baseGap.coerceAtLeast(0f) * coordinateScale.coerceAtLeast(0f)
    return CoShootLayoutSpacing(
        columnGap = horizontalGap,
        rowGap = horizontalGap,
    )
}

/**
 * Scales relative to a 360-wide reference, so a 1080-wide canvas gets gaps of 8 × 3 = 24.
 */
fun coShootExportLayoutSpacing(canvasWidth: Float): CoShootLayoutSpacing {
    return coShootLayoutSpacing(
        coordinateScale = canvasWidth / CO_SHOOT_REFERENCE_SCREEN_WIDTH,
    )
}

fun calculateCoShootMonthLayout(
    width: Float,
    height: Float,
    rowGap: Float,
    columnGap: Float,
    dates: List<LocalDate>,
    participantMode: CoShootParticipantMode,
    minimumReadableCellHeight: Float = 56f,
): CoShootMonthLayout {
    require(width >= 0f) { "Month layout width cannot be negative." }
    require(height >= 0f) { "Month layout height cannot be negative." }

    // At least one row is counted so the division below is never by zero. With no dates the row
    // list stays empty, yet contentHeight still equals one rowHeight.
    val safeRowCount = dates.size.coerceAtLeast(1)
    val safeRowGap = rowGap.coerceAtLeast(0f)
    val safeColumnGap = columnGap.coerceAtLeast(0f)
    // The height left after the gaps is clamped at 0 and split evenly. For example, height 700
    // with 7 dates and gap 8 gives (700 − 48) / 7 ≈ 93.1.
    val availableHeight = (
        height - safeRowGap * (safeRowCount - 1)
        ).coerceAtLeast(0f)
    val baseRowHeight = availableHeight / safeRowCount.toFloat()
    val readableHeight = minimumReadableCellHeight.coerceAtLeast(0f)
    // Rows never drop below the readable minimum, so content may exceed height and need scrolling.
    // In single mode the 9/16-of-width cap is applied after that minimum and so wins over it. For
    // example, width 160 caps the row at 90.
    val rowHeight = if (participantMode == CoShootParticipantMode.SINGLE) {
        val baseSingleHeight = maxOf(baseRowHeight, readableHeight)
        minOf(baseSingleHeight, 9f * width / 16f)
    } else {
        val baseCoupleHeight = maxOf(baseRowHeight, readableHeight)
        baseCoupleHeight
    }
    val contentHeight = rowHeight * safeRowCount.toFloat() + safeRowGap * (safeRowCount - 1)

    val columnsPerRow = if (participantMode == CoShootParticipantMode.COUPLE) 2 else 1
    // Couple mode splits the width into two columns after one gap. For example, width 360 with gap
    // 8 gives 176 per cell.
    val measuredCellWidth = (
        width - safeColumnGap * (columnsPerRow - 1)
        ).coerceAtLeast(0f) / columnsPerRow.toFloat()

    val rows = dates.mapIndexed { rowIndex, date ->
        val rowTop = rowIndex * (rowHeight + safeRowGap)
        val cells = when (participantMode) {
            CoShootParticipantMode.SINGLE -> {
                // The single cell is 16/9 of the row height, limited to the full width, and
                // centred horizontally.
                val cellWidth = minOf(width, 16f / 9f * rowHeight)
                val left = (width - cellWidth) / 2f
                listOf(
                    CoShootMonthCellLayout(
                        date = date,
                        owner = CoShootOwner.SELF,
                        rect = CoShootRect(
                            left = left,
                            top = rowTop,
                            right = left + cellWidth,
                            bottom = rowTop + rowHeight,
                        ),
                    ),
                )
            }

            CoShootParticipantMode.COUPLE -> {
                // SELF always takes the left column and PARTNER the right one.
                listOf(CoShootOwner.SELF, CoShootOwner.PARTNER).mapIndexed { columnIndex, owner ->
                    val left = columnIndex * (measuredCellWidth + safeColumnGap)
                    CoShootMonthCellLayout(
                        date = date,
                        owner = owner,
                        rect = CoShootRect(
                            left = left,
                            top = rowTop,
                            right = left + measuredCellWidth,
                            bottom = rowTop + rowHeight,
                        ),
                    )
                }
            }
        }
        CoShootMonthRowLayout(
            date = date,
            cells = cells,
            top = rowTop,
            height = rowHeight,
        )
    }

    return CoShootMonthLayout(
        rows = rows,
        contentHeight = contentHeight,
        requiresVerticalScroll = contentHeight > height + 0.01f,
    )
}

fun centerCropForCoShoot(
    sourceWidth: Float,
    sourceHeight: Float,
    destinationWidth: Float,
    destinationHeight: Float,
): CoShootCenterCrop {
    // Source sizes are divisors below, so they must be positive.
    require(sourceWidth > 0f && sourceHeight > 0f) { "Source dimensions must be positive." }
    require(destinationWidth >= 0f && destinationHeight >= 0f) { "Destination dimensions cannot be negative." }

    // A zero-sized destination yields a zero-scale, empty crop instead of dividing by zero.
    if (destinationWidth == 0f || destinationHeight == 0f) {
        return CoShootCenterCrop(
            destinationWidth = destinationWidth,
            destinationHeight = destinationHeight,
            scale = 0f,
            sourceWidth = 0f,
            sourceHeight = 0f,
            sourceOffsetX = 0f,
            sourceOffsetY = 0f,
            originalSourceWidth = sourceWidth,
            originalSourceHeight = sourceHeight,
        )
    }

    // The larger ratio makes the source cover the whole destination, and the crop is the
    // destination divided by the scale, centred. For example, 1920×1080 into 100×100 gives scale ≈
    // 0.0926, a 1080×1080 crop, offsetX 420 and offsetY 0.
    val scale = maxOf(
        destinationWidth / sourceWidth,
        destinationHeight / sourceHeight,
    )
    val sourceCropWidth = destinationWidth / scale
    val sourceCropHeight = destinationHeight / scale
    return CoShootCenterCrop(
        destinationWidth = destinationWidth,
        destinationHeight = destinationHeight,
        scale = scale,
        sourceWidth = sourceCropWidth,
        sourceHeight = sourceCropHeight,
        sourceOffsetX = (sourceWidth - sourceCropWidth) / 2f,
        sourceOffsetY = (sourceHeight - sourceCropHeight) / 2f,
        originalSourceWidth = sourceWidth,
        originalSourceHeight = sourceHeight,
    )
}
