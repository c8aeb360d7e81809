/*
 * Pure functions over the journal page model that cover layering, revision stamping, tombstones,
 * stroke simplification and erasing, background transforms, access checks, sync payloads and page
 * navigation. None of them mutates its input; each returns a copied page, element or transform.
 * Element edits flow through withElement, withoutElement or eraseBrushElements, which raise
 * versions, push updatedAt past the element's previous value or the current clock, and keep
 * elementTombstones in step with the element list. Older pages may still hold a FormatElement with
 * background settings; the effective* readers prefer it, and migrateLegacyFormat or any background
 * setter moves its values onto the page and strips it.
 */
package com.pelvania.mobile.handbook.journal

import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Lower bound of the brush width range; the two brush width bounds are not read by the functions
 * shown here.
 */
const val JOURNAL_BRUSH_MIN_WIDTH = 2f

const val JOURNAL_BRUSH_MAX_WIDTH = 32f

/**
 * Fallback page size used by normalized and transformed whenever a canvas dimension is non-finite
 * or not positive.
 */
const val JOURNAL_DEFAULT_PAGE_WIDTH = 1080f

const val JOURNAL_DEFAULT_PAGE_HEIGHT = 1600f

/**
 * Clamp range for background scale only; element scale in withTransform is not clamped by these.
 */
const val JOURNAL_MIN_SCALE = 0.1f

const val JOURNAL_MAX_SCALE = 10f

val journalBackgroundTypeOrder = listOf(
    JournalBackgroundType.BLANK,
    JournalBackgroundType.DOT_GRID,
    JournalBackgroundType.LINED,
    JournalBackgroundType.GRID,
)

val journalTextColorPalette = listOf(
    JournalTextColorRole.BLACK,
    JournalTextColorRole.RED,
    JournalTextColorRole.ORANGE,
    JournalTextColorRole.YELLOW,
    JournalTextColorRole.GREEN,
    JournalTextColorRole.BLUE,
    JournalTextColorRole.PURPLE,
    JournalTextColorRole.PINK,
)

/**
 * Holds the same eight roles, in the same order, as journalTextColorPalette.
 */
val journalPaperColorPalette = listOf(
    JournalTextColorRole.BLACK,
    JournalTextColorRole.RED,
    JournalTextColorRole.ORANGE,
    JournalTextColorRole.YELLOW,
    JournalTextColorRole.GREEN,
    JournalTextColorRole.BLUE,
    JournalTextColorRole.PURPLE,
    JournalTextColorRole.PINK,
)

/**
 * Blank lines are emptied and skipped by the counter, so numbering runs over non-blank lines only:
 * "a\n\nb" with NUMBERED becomes "1. a\n\n2. b". The counter is a captured var, which works
 * because joinToString visits lines in order.
 */
fun formatJournalListText(
    text: String,
    listStyle: JournalListStyle,
): String {
    if (text.isBlank() || listStyle == JournalListStyle.NONE) return text
    var nextNumber = 1
    return text.lines().joinToString("\n") { line ->
        if (line.isBlank()) {
            ""
        } else {
            when (listStyle) {
                // Required so the when is exhaustive; the early return above already handles NONE.
                JournalListStyle.NONE -> line
                JournalListStyle.BULLET -> "• $line"
                JournalListStyle.NUMBERED -> "${nextNumber++}. $line"
            }
        }
    }
}

/**
 * Captures only font size, colour role and font family, so that applyTo can copy those three
 * fields onto a new draft and leave every other field alone.
 */
fun PageElement.TextElement.toJournalRecentTextStyle(): JournalRecentTextStyle = JournalRecentTextStyle(
    fontSizeSp = fontSizeSp,
    colorRole = colorRole,
    fontFamilyName = fontFamilyName,
)

fun JournalRecentTextStyle.applyTo(
    draft: PageElement.TextElement,
): PageElement.TextElement = draft.copy(
    fontSizeSp = fontSizeSp,
    colorRole = colorRole,
    fontFamilyName = fontFamilyName,
)

/**
 * Inserts a new element or replaces one with the same id. A changed replacement gets a version
 * above the stored one (stored 3 and incoming 3 give 4), and its updatedAt is raised to at least
 * the current clock. A new or identical element is stored as given. The stable sortedBy places an
 * element after any others that share its zIndex, and removing a matching tombstone lets a
 * previously deleted id come back.
 */
fun JournalPage.withElement(nextElement: PageElement): JournalPage {
    val existing = elements.firstOrNull { it.id == nextElement.id }
    val stamped = if (existing != null && existing != nextElement) {
        nextElement.withRevision(
            version = maxOf(nextElement.version, existing.version + 1),
            updatedAt = nextElement.updatedAt.coerceAtLeast(System.currentTimeMillis()),
        )
    } else {
        nextElement
    }
    return copy(
        elements = (elements.filter { it.id != stamped.id } + stamped)
            .sortedBy { it.zIndex },
        elementTombstones = elementTombstones.filterNot { it.id == stamped.id },
    )
}

/**
 * An unknown id returns the page unchanged. Otherwise the element is dropped and a tombstone is
 * recorded one version above it, with updatedAt strictly after the element's own, so the deletion
 * outranks the last edit.
 */
fun JournalPage.withoutElement(elementId: String): JournalPage {
    val existing = elements.firstOrNull { it.id == elementId } ?: return this
    return copy(
        elements = elements.filterNot { it.id == elementId },
        elementTombstones = (elementTombstones + JournalElementTombstone(
            id = existing.id,
            ownerAccountId = existing.ownerAccountId,
            version = existing.version + 1,
            updatedAt = max(System.currentTimeMillis(), existing.updatedAt + 1L),
        )).distinctBy { it.id },
    )
}

/**
 * An empty page gives 1.
 */
fun JournalPage.nextZIndex(): Int = (elements.maxOfOrNull { it.zIndex } ?: 0) + 1

/**
 * Going through withElement means the move also bumps the version, even when the element is
 * already the topmost one.
 */
fun JournalPage.withElementAtFront(elementId: String): JournalPage {
    val element = elements.firstOrNull { it.id == elementId } ?: return this
    return withElement(element.withTransform(zIndex = nextZIndex()))
}

/**
 * The result can be negative. Since the element was just found, minOfOrNull never falls back to 0
 * here.
 */
fun JournalPage.withElementAtBack(elementId: String): JournalPage {
    val element = elements.firstOrNull { it.id == elementId } ?: return this
    return withElement(element.withTransform(zIndex = (elements.minOfOrNull { it.zIndex } ?: 0) - 1))
}

fun JournalPage.withElementMovedForward(elementId: String): JournalPage =
    withAdjacentElementLayer(elementId, direction = 1)

fun JournalPage.withElementMovedBackward(elementId: String): JournalPage =
    withAdjacentElementLayer(elementId, direction = -1)

/**
 * Works on the elements sorted by zIndex and exchanges zIndex values with the adjacent element in
 * that order. The edges return the page unchanged. Both touched elements get a new revision, but
 * tombstones are not touched, unlike withElement.
 */
private fun JournalPage.withAdjacentElementLayer(
    elementId: String,
    direction: Int,
): JournalPage {
    val layers = elements.sortedBy { it.zIndex }
    val index = layers.indexOfFirst { it.id == elementId }
    // Clamping limits any direction value to a single step.
    val neighborIndex = index + direction.coerceIn(-1, 1)
    if (index < 0 || neighborIndex !in layers.indices) return this

    val current = layers[index]
    val neighbor = layers[neighborIndex]
    // When the two layers share a zIndex, swapping them would change nothing. The moved element
    // instead steps one zIndex past the shared value and the neighbour keeps it. For example, two
    // elements at z 0, at index 0 and 1, moving the first forward end up at 1 and 0.
    val currentZ = if (current.zIndex == neighbor.zIndex) {
        current.zIndex + (neighborIndex - index)
    } else {
        neighbor.zIndex
    }
    val neighborZ = if (current.zIndex == neighbor.zIndex) {
        neighbor.zIndex
    } else {
        current.zIndex
    }

    return copy(
        elements = layers.map { element ->
            when (element.id) {
                current.id -> element.withTransform(zIndex = currentZ).withNextRevision()
                neighbor.id -> element.withTransform(zIndex = neighborZ).withNextRevision()
                else -> element
            }
        },
    )
}

/**
 * The copy gets a fresh random id by default and is shifted 32 units right and down. Version,
 * updatedAt, owner and every other field are carried over unchanged.
 */
fun PageElement.duplicated(
    newId: String = UUID.randomUUID().toString(),
    offset: Float = 32f,
    zIndex: Int = this.zIndex,
): PageElement = when (this) {
    is PageElement.FormatElement -> copy(id = newId, x = x + offset, y = y + offset, zIndex = zIndex)
    is PageElement.TextElement -> copy(id = newId, x = x + offset, y = y + offset, zIndex = zIndex)
    is PageElement.ImageElement -> copy(id = newId, x = x + offset, y = y + offset, zIndex = zIndex)
    is PageElement.VideoElement -> copy(id = newId, x = x + offset, y = y + offset, zIndex = zIndex)
    is PageElement.StickerElement -> copy(id = newId, x = x + offset, y = y + offset, zIndex = zIndex)
    is PageElement.BrushElement -> copy(id = newId, x = x + offset, y = y + offset, zIndex = zIndex)
}

/**
 * Greedy thinning keeps a point only when it lies at least minimumDistance from the last kept
 * point, comparing squared lengths to avoid a square root. With x = 0, 1, 2, 5 and a distance of
 * 2, the result is 0, 2, 5. Fewer than three points, or a distance of zero or less, return the
 * input as is.
 */
fun simplifyJournalStroke(
    points: List<JournalStrokePoint>,
    minimumDistance: Float,
): List<JournalStrokePoint> {
    if (points.size < 3 || minimumDistance <= 0f) return points

    val minimumDistanceSquared = minimumDistance * minimumDistance
    val simplified = ArrayList<JournalStrokePoint>(points.size)
    simplified += points.first()
    for (point in points.drop(1)) {
        val last = simplified.last()
        val deltaX = point.x - last.x
        val deltaY = point.y - last.y
        if (deltaX * deltaX + deltaY * deltaY >= minimumDistanceSquared) {
            simplified += point
        }
    }
    // Restores the true end of the stroke when the final point fell inside the distance of the
    // previous kept one.
    if (simplified.last() != points.last()) {
        simplified += points.last()
    }
    return simplified
}

/**
 * Standard 2D rotation about the origin, with degrees converted to radians.
 */
private fun rotateJournalPoint(
    point: JournalPagePoint,
    degrees: Float,
): JournalPagePoint {
    val radians = degrees * (PI.toFloat() / 180f)
    val cosine = cos(radians)
    val sine = sin(radians)
    return JournalPagePoint(
        x = point.x * cosine - point.y * sine,
        y = point.x * sine + point.y * cosine,
    )
}

/**
 * Stroke points are stored relative to the element's box. This offsets a point from the box
 * centre, scales it, rotates it by the element rotation and adds the centre back. For a box at
 * (100, 50) sized 20 by 10 with scale 2 and no rotation, point (0, 0) maps to (90, 45).
 */
private fun PageElement.BrushElement.toPagePoint(point: JournalStrokePoint): JournalPagePoint {
    val centerX = x + width / 2f
    val centerY = y + height / 2f
    val localX = (point.x - width / 2f) * scale
    val localY = (point.y - height / 2f) * scale
    val rotated = rotateJournalPoint(JournalPagePoint(localX, localY), rotation)
    return JournalPagePoint(centerX + rotated.x, centerY + rotated.y)
}

/**
 * Projects the point onto the segment and clamps the parameter to 0..1, so points beyond either
 * end measure to that endpoint. A nearly zero-length segment is treated as its start point. For
 * point (5, 5) and segment (0, 0) to (10, 0) the result is 25. The value is squared, so callers
 * must compare it against squared radii.
 */
private fun journalDistanceSquaredToSegment(
    point: JournalPagePoint,
    segmentStart: JournalPagePoint,
    segmentEnd: JournalPagePoint,
): Float {
    val deltaX = segmentEnd.x - segmentStart.x
    val deltaY = segmentEnd.y - segmentStart.y
    val lengthSquared = deltaX * deltaX + deltaY * deltaY
    val closestX: Float
    val closestY: Float
    if (lengthSquared <= 0.0001f) {
        closestX = segmentStart.x
        closestY = segmentStart.y
    } else {
        val progress = ((point.x - segmentStart.x) * deltaX + (point.y - segmentStart.y) * deltaY) /
            lengthSquared
        val clampedProgress = progress.coerceIn(0f, 1f)
        closestX = segmentStart.x + deltaX * clampedProgress
        closestY = segmentStart.y + deltaY * clampedProgress
    }
    val distanceX = point.x - closestX
    val distanceY = point.y - closestY
    return distanceX * distanceX + distanceY * distanceY
}

/**
 * A single eraser point is tested as a degenerate segment; otherwise each consecutive pair forms
 * one segment of the eraser path.
 */
private fun journalPointTouchesEraser(
    point: JournalPagePoint,
    eraserPoints: List<JournalPagePoint>,
    radiusSquared: Float,
): Boolean {
    if (eraserPoints.size == 1) {
        return journalDistanceSquaredToSegment(point, eraserPoints.first(), eraserPoints.first()) <=
            radiusSquared
    }
    return eraserPoints.zipWithNext().any { (start, end) ->
        journalDistanceSquaredToSegment(point, start, end) <= radiusSquared
    }
}

/**
 * Uses orientation tests with a 0.0001 tolerance. A strict crossing needs each segment's endpoints
 * on opposite sides of the other, and the onSegment checks add the collinear and touching cases.
 */
private fun journalSegmentsIntersect(
    firstStart: JournalPagePoint,
    firstEnd: JournalPagePoint,
    secondStart: JournalPagePoint,
    secondEnd: JournalPagePoint,
): Boolean {
    fun cross(
        start: JournalPagePoint,
        end: JournalPagePoint,
        point: JournalPagePoint,
    ): Float = (end.x - start.x) * (point.y - start.y) -
        (end.y - start.y) * (point.x - start.x)

    fun onSegment(
        start: JournalPagePoint,
        end: JournalPagePoint,
        point: JournalPagePoint,
    ): Boolean = point.x >= min(start.x, end.x) - 0.0001f &&
        point.x <= max(start.x, end.x) + 0.0001f &&
        point.y >= min(start.y, end.y) - 0.0001f &&
        point.y <= max(start.y, end.y) + 0.0001f

    val firstOrientation = cross(firstStart, firstEnd, secondStart)
    val secondOrientation = cross(firstStart, firstEnd, secondEnd)
    val thirdOrientation = cross(secondStart, secondEnd, firstStart)
    val fourthOrientation = cross(secondStart, secondEnd, firstEnd)
    val strictlyCrosses =
        ((firstOrientation > 0.0001f && secondOrientation < -0.0001f) ||
            (firstOrientation < -0.0001f && secondOrientation > 0.0001f)) &&
            ((thirdOrientation > 0.0001f && fourthOrientation < -0.0001f) ||
                (thirdOrientation < -0.0001f && fourthOrientation > 0.0001f))
    return strictlyCrosses ||
        (abs(firstOrientation) <= 0.0001f && onSegment(firstStart, firstEnd, secondStart)) ||
        (abs(secondOrientation) <= 0.0001f && onSegment(firstStart, firstEnd, secondEnd)) ||
        (abs(thirdOrientation) <= 0.0001f && onSegment(secondStart, secondEnd, firstStart)) ||
        (abs(fourthOrientation) <= 0.0001f && onSegment(secondStart, secondEnd, firstEnd))
}

/**
 * For segments that do not intersect, the closest pair always includes an endpoint, so the minimum
 * of the four endpoint-to-segment distances is exact.
 */
private fun journalDistanceSquaredBetweenSegments(
    firstStart: JournalPagePoint,
    firstEnd: JournalPagePoint,
    secondStart: JournalPagePoint,
    secondEnd: JournalPagePoint,
): Float {
    if (journalSegmentsIntersect(firstStart, firstEnd, secondStart, secondEnd)) return 0f
    return minOf(
        journalDistanceSquaredToSegment(firstStart, secondStart, secondEnd),
        journalDistanceSquaredToSegment(firstEnd, secondStart, secondEnd),
        journalDistanceSquaredToSegment(secondStart, firstStart, firstEnd),
        journalDistanceSquaredToSegment(secondEnd, firstStart, firstEnd),
    )
}

/**
 * Tests the stroke segment against the eraser path so that a fast eraser swipe passing between two
 * stroke points still cuts the segment.
 */
private fun journalSegmentTouchesEraser(
    strokeStart: JournalPagePoint,
    strokeEnd: JournalPagePoint,
    eraserPoints: List<JournalPagePoint>,
    radiusSquared: Float,
): Boolean {
    if (eraserPoints.size == 1) {
        return journalDistanceSquaredToSegment(eraserPoints.first(), strokeStart, strokeEnd) <=
            radiusSquared
    }
    return eraserPoints.zipWithNext().any { (eraserStart, eraserEnd) ->
        journalDistanceSquaredBetweenSegments(
            strokeStart,
            strokeEnd,
            eraserStart,
            eraserEnd,
        ) <= radiusSquared
    }
}

/**
 * Rebuilds a box around the surviving page-space points, padded by twice the stroke width on each
 * side, and bakes the old scale and rotation into the points. With a stroke width of 4 (padding 8)
 * and points spanning x 10..30, the box has x = 2 and width = 36, and x 10 becomes 8. Version and
 * updatedAt are copied from the erased element.
 */
private fun PageElement.BrushElement.normalizedAfterErase(
    pagePoints: List<JournalPagePoint>,
    id: String,
): PageElement.BrushElement {
    val padding = strokeWidth * 2f
    val minimumX = pagePoints.minOf { it.x }
    val maximumX = pagePoints.maxOf { it.x }
    val minimumY = pagePoints.minOf { it.y }
    val maximumY = pagePoints.maxOf { it.y }
    val nextWidth = (maximumX - minimumX + padding * 2f).coerceAtLeast(padding)
    val nextHeight = (maximumY - minimumY + padding * 2f).coerceAtLeast(padding)
    return copy(
        id = id,
        x = minimumX - padding,
        y = minimumY - padding,
        width = nextWidth,
        height = nextHeight,
        scale = 1f,
        rotation = 0f,
        points = pagePoints.map { point ->
            JournalStrokePoint(
                x = point.x - minimumX + padding,
                y = point.y - minimumY + padding,
            )
        },
    )
}

/**
 * Only brush elements owned by the given account are cut; eraser points are taken as page
 * coordinates. A stroke that was hit is tombstoned, and each surviving run of points becomes a new
 * element with a fresh id. A stroke erased completely leaves only the tombstone.
 */
fun JournalPage.eraseBrushElements(
    points: List<JournalStrokePoint>,
    ownerAccountId: String,
    radius: Float,
): JournalPage {
    if (points.isEmpty()) return this
    val eraserPoints = points.map { JournalPagePoint(it.x, it.y) }
    val timestamp = System.currentTimeMillis()
    val tombstones = mutableListOf<JournalElementTombstone>()
    val replacements = mutableListOf<PageElement>()

    for (element in elements) {
        if (element !is PageElement.BrushElement || !element.isOwnedBy(ownerAccountId)) {
            replacements += element
            continue
        }
        if (element.points.isEmpty()) {
            replacements += element
            continue
        }
        val pagePoints = element.points.map(element::toPagePoint)
        val strokeRadius = element.strokeWidth / 2f
        // The reach is the eraser radius plus half the stroke width, so grazing the edge of a
        // thick line counts. A negative radius counts as 0. Radius 10 with stroke width 6 gives
        // 13, squared 169.
        val pointRadiusSquared = (radius.coerceAtLeast(0f) + strokeRadius).let { it * it }
        val queryMinX = eraserPoints.minOf { it.x } - (radius.coerceAtLeast(0f) + strokeRadius)
        val queryMaxX = eraserPoints.maxOf { it.x } + (radius.coerceAtLeast(0f) + strokeRadius)
        val queryMinY = eraserPoints.minOf { it.y } - (radius.coerceAtLeast(0f) + strokeRadius)
        val queryMaxY = eraserPoints.maxOf { it.y } + (radius.coerceAtLeast(0f) + strokeRadius)
        val strokeMinX = pagePoints.minOf { it.x }
        val strokeMaxX = pagePoints.maxOf { it.x }
        val strokeMinY = pagePoints.minOf { it.y }
        val strokeMaxY = pagePoints.maxOf { it.y }
        // Quick rejection when the stroke's bounding box misses the eraser path's box widened by
        // that reach.
        if (strokeMaxX < queryMinX || strokeMinX > queryMaxX ||
            strokeMaxY < queryMinY || strokeMinY > queryMaxY
        ) {
            replacements += element
            continue
        }
        val removalMask = pagePoints.map { point ->
            journalPointTouchesEraser(point, eraserPoints, pointRadiusSquared)
        }
        val segmentMask = BooleanArray(max(pagePoints.size - 1, 0)) { index ->
            journalSegmentTouchesEraser(
                pagePoints[index],
                pagePoints[index + 1],
                eraserPoints,
                pointRadiusSquared,
            )
        }
        val survivingGroups = mutableListOf<List<JournalPagePoint>>()
        var currentGroup = mutableListOf<JournalPagePoint>()
        for (index in pagePoints.indices) {
            // A segment cut by the eraser drops both of its endpoints, unless one endpoint is
            // already inside the reach and so already leaves a gap. For points A, B, C where only
            // segment B–C is cut, B and C are dropped and A survives alone.
            val crossedByPrevious = index > 0 && !removalMask[index - 1] && segmentMask[index - 1]
            val crossedByNext = index < pagePoints.lastIndex && !removalMask[index + 1] &&
                segmentMask[index]
            val keepPoint = !removalMask[index] && !crossedByPrevious && !crossedByNext
            if (keepPoint) {
                currentGroup += pagePoints[index]
            } else if (currentGroup.isNotEmpty()) {
                survivingGroups += currentGroup
                currentGroup = mutableListOf()
            }
        }
        if (currentGroup.isNotEmpty()) survivingGroups += currentGroup

        // Nothing was removed, so the original element is kept with its id and revision intact.
        if (survivingGroups.size == 1 && survivingGroups.first().size == pagePoints.size) {
            replacements += element
            continue
        }
        // The unqualified version here is the page's own. The tombstone version rises above that,
        // the element's version and any earlier tombstone for the same id.
        val previousTombstoneVersion = elementTombstones
            .firstOrNull { it.id == element.id }
            ?.version ?: 0
        tombstones += JournalElementTombstone(
            id = element.id,
            ownerAccountId = element.ownerAccountId,
            version = (
                maxOf(element.version, version, previousTombstoneVersion) + 1
                ),
            updatedAt = max(timestamp, element.updatedAt + 1L),
        )
        survivingGroups.forEach { group ->
            if (group.isNotEmpty()) {
                replacements += element.normalizedAfterErase(
                    pagePoints = group,
                    id = UUID.randomUUID().toString(),
                )
            }
        }
    }

    // Earlier tombstones for ids erased now are replaced by the new ones instead of being kept
    // beside them.
    return copy(
        elements = replacements.sortedBy { it.zIndex },
        elementTombstones = (
            elementTombstones.filterNot { previous ->
                tombstones.any { it.id == previous.id }
            } + tombstones
            ).distinctBy { it.id },
    )
}

/**
 * Format elements never count as content, blank text does not either, and a brush counts only once
 * it has points.
 */
fun JournalPage.hasContent(): Boolean = elements.any { element ->
    when (element) {
        is PageElement.TextElement -> element.text.isNotBlank()
        is PageElement.ImageElement -> true
        is PageElement.VideoElement -> true
        is PageElement.StickerElement -> true
        is PageElement.BrushElement -> element.points.isNotEmpty()
        is PageElement.FormatElement -> false
    }
}

/**
 * True when any page setting differs from its default: a non-blank title, a background other than
 * LINED, a non-default transform or a colour other than ON_SURFACE. The effective readers are
 * used, so a legacy format element counts too.
 */
fun JournalPage.hasConfirmedPageMetadata(): Boolean = title.isNotBlank() ||
    effectiveBackgroundType() != JournalBackgroundType.LINED ||
    effectiveBackgroundTransform() != JournalBackgroundTransform() ||
    backgroundColorRole != JournalTextColorRole.ON_SURFACE

/**
 * A page that already has a remote id stays eligible even after it has been emptied.
 */
fun isJournalPageEligibleForRemoteSync(page: JournalPage): Boolean =
    page.hasContent() || !page.remotePageId.isNullOrBlank()

/**
 * A legacy format element, if present, takes precedence over the page's own field.
 */
fun JournalPage.effectiveBackgroundType(): JournalBackgroundType =
    elements.filterIsInstance<PageElement.FormatElement>()
        .firstOrNull()?.backgroundType
        ?: backgroundType

fun JournalPage.effectiveBackgroundTransform(): JournalBackgroundTransform =
    elements.filterIsInstance<PageElement.FormatElement>()
        .firstOrNull()
        ?.let { legacy ->
            JournalBackgroundTransform(
                scale = legacy.scale,
                offsetX = legacy.x,
                offsetY = legacy.y,
                rotation = legacy.rotation,
            )
        }
        ?: backgroundTransform

/**
 * Moves the first legacy format element's background settings onto the page fields and removes all
 * format elements. The flags keep the page's current values instead. The transform is normalized
 * either way, but a page with no format element is returned untouched.
 */
fun JournalPage.migrateLegacyFormat(
    preferPageBackgroundType: Boolean = false,
    preferPageBackgroundTransform: Boolean = false,
): JournalPage {
    val legacy = elements.filterIsInstance<PageElement.FormatElement>().firstOrNull() ?: return this
    val migratedBackgroundType = if (preferPageBackgroundType) {
        backgroundType
    } else {
        legacy.backgroundType
    }
    val migratedTransform = if (preferPageBackgroundTransform) {
        backgroundTransform.normalized(canvasWidth, canvasHeight)
    } else {
        JournalBackgroundTransform(
            scale = legacy.scale,
            offsetX = legacy.x,
            offsetY = legacy.y,
            rotation = legacy.rotation,
        ).normalized(canvasWidth, canvasHeight)
    }
    return copy(
        backgroundType = migratedBackgroundType,
        backgroundTransform = migratedTransform,
        elements = elements.filterNot { it is PageElement.FormatElement },
    )
}

/**
 * Choosing a new background type also resets the transform to its default.
 */
fun JournalPage.withBackgroundType(type: JournalBackgroundType): JournalPage = copy(
    backgroundType = type,
    backgroundTransform = JournalBackgroundTransform(),
    elements = elements.filterNot { it is PageElement.FormatElement },
)

fun JournalPage.withBackgroundTransform(
    transform: JournalBackgroundTransform,
): JournalPage = copy(
    backgroundTransform = transform.normalized(canvasWidth, canvasHeight),
    elements = elements.filterNot { it is PageElement.FormatElement },
)

/**
 * A non-finite or non-positive page size falls back to the default size. Scale is clamped to
 * 0.1..10, and 1 replaces a bad value. Offsets are clamped to twice the page size in each
 * direction, so offsetX 5000 on a 1080-wide page becomes 2160. Non-finite offsets and rotation
 * become 0, and rotation is not wrapped.
 */
fun JournalBackgroundTransform.normalized(
    pageWidth: Float,
    pageHeight: Float,
): JournalBackgroundTransform {
    val width = pageWidth.takeIf { it.isFinite() && it > 0f } ?: JOURNAL_DEFAULT_PAGE_WIDTH
    val height = pageHeight.takeIf { it.isFinite() && it > 0f } ?: JOURNAL_DEFAULT_PAGE_HEIGHT
    val normalizedScale = scale
        .takeIf { it.isFinite() && it > 0f }
        ?.coerceIn(JOURNAL_MIN_SCALE, JOURNAL_MAX_SCALE)
        ?: 1f
    val maximumOffsetX = width * 2f
    val maximumOffsetY = height * 2f
    return copy(
        scale = normalizedScale,
        offsetX = offsetX.takeIf { it.isFinite() }
            ?.coerceIn(-maximumOffsetX, maximumOffsetX)
            ?: 0f,
        offsetY = offsetY.takeIf { it.isFinite() }
            ?.coerceIn(-maximumOffsetY, maximumOffsetY)
            ?: 0f,
        rotation = rotation.takeIf { it.isFinite() } ?: 0f,
    )
}

/**
 * Title, background fields and canvas size come from the draft only when includePageMetadata is
 * set. updatedAt is always replaced, and elements are always kept from this page.
 */
fun JournalPage.mergeEditableMetadataFrom(
    draft: JournalPage,
    updatedAt: Long,
    includePageMetadata: Boolean = true,
): JournalPage = copy(
    title = if (includePageMetadata) draft.title else title,
    backgroundType = if (includePageMetadata) draft.backgroundType else backgroundType,
    backgroundTransform = if (includePageMetadata) {
        draft.backgroundTransform
    } else {
        backgroundTransform
    },
    backgroundColorRole = if (includePageMetadata) {
        draft.backgroundColorRole
    } else {
        backgroundColorRole
    },
    updatedAt = updatedAt,
    canvasWidth = if (includePageMetadata) draft.canvasWidth else canvasWidth,
    canvasHeight = if (includePageMetadata) draft.canvasHeight else canvasHeight,
)

fun List<JournalPage>.pendingPagesOwnedBy(accountId: String): List<JournalPage> =
    filter { it.isLocalDraftOwnedBy(accountId) }

/**
 * Blanks the uri of every image and video element and leaves other elements as they are.
 */
fun JournalPage.sanitizeRemoteMediaUris(): JournalPage = copy(
    elements = elements.map { element ->
        when (element) {
            is PageElement.ImageElement -> element.copy(uri = "")
            is PageElement.VideoElement -> element.copy(uri = "")
            else -> element
        }
    },
)

/**
 * Marks the page as synced and clears the cache account, draft owner, metadata draft owner and
 * remote page id before the page is sent.
 */
fun JournalPage.toRemotePayload(): JournalPage = sanitizeRemoteMediaUris().copy(
    syncState = JournalSyncState.SYNCED,
    cacheAccountId = "",
    draftOwnerAccountId = "",
    remotePageId = null,
    pageMetadataDraftOwnerAccountId = "",
)

/**
 * Both ids are trimmed, and an empty id on either side denies the action.
 */
fun JournalPage.canDeleteBy(accountId: String): Boolean {
    val actorId = accountId.trim()
    val owner = ownerAccountId.trim()
    return actorId.isNotEmpty() && owner.isNotEmpty() && owner == actorId
}

/**
 * Gives the same result as canDeleteBy, because an empty owner can never equal a non-empty actor.
 */
fun JournalPage.canEditPageMetadataBy(accountId: String): Boolean {
    val actorId = accountId.trim()
    val owner = ownerAccountId.trim()
    return actorId.isNotEmpty() && owner == actorId
}

fun JournalPage.canEditSharedPageMetadataBy(accountId: String): Boolean {
    val actorId = accountId.trim()
    val cacheAccount = cacheAccountId.trim()
    // A page cached under another account is refused; an empty cache account does not block.
    if (
        actorId.isEmpty() ||
        (cacheAccount.isNotEmpty() && cacheAccount != actorId)
    ) {
        return false
    }
    if (ownerAccountId.trim() == actorId) return true
    // Non-owners may edit only pages that carry a remote page id or a space id.
    return !remotePageId.isNullOrBlank() || !spaceId.isNullOrBlank()
}

/**
 * Holds only when this page's metadata draft marker names the same account that passes
 * canEditSharedPageMetadataBy.
 */
fun JournalPage.hasLocalPageMetadataDraftBy(accountId: String): Boolean {
    val actorId = accountId.trim()
    return actorId.isNotEmpty() &&
        canEditSharedPageMetadataBy(actorId) &&
        pageMetadataDraftOwnerAccountId.trim() == actorId
}

/**
 * The stored page must be editable by the account and the draft must carry that account's draft
 * marker.
 */
fun JournalPage.shouldApplyLocalPageMetadata(
    draft: JournalPage,
    accountId: String,
): Boolean = canEditSharedPageMetadataBy(accountId) &&
    draft.hasLocalPageMetadataDraftBy(accountId)

/**
 * Synced pages are never drafts. The draft owner falls back to the page owner when blank, so draft
 * owner "" with owner "a" counts as owned by "a".
 */
fun JournalPage.isLocalDraftOwnedBy(accountId: String): Boolean {
    val actorId = accountId.trim()
    if (actorId.isEmpty() || syncState == JournalSyncState.SYNCED) return false
    val cacheAccount = cacheAccountId.trim()
    if (cacheAccount.isNotEmpty() && cacheAccount != actorId) return false
    val draftOwner = draftOwnerAccountId.trim()
    return (draftOwner.ifEmpty { ownerAccountId.trim() }) == actorId
}

fun JournalPage.isInSpace(currentSpaceId: String?): Boolean {
    // A blank current space returns false even when the page has no space either.
    val current = currentSpaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return false
    return spaceId?.trim()?.takeIf { it.isNotEmpty() } == current
}

/**
 * Applies a pinch, pan and rotate gesture around its centroid. The vector from the focus to the
 * background centre is rotated, scaled by the effective zoom and added to the focus and the pan.
 * On a 1000 by 1000 page with a zero offset, focus (600, 500) and zoom 2, localFocusX is -100 and
 * offsetX becomes -100, so the point under the fingers stays put. Non-finite inputs fall back to
 * the page centre, no pan, zoom 1 and no rotation.
 */
fun JournalBackgroundTransform.transformed(
    centroidX: Float,
    centroidY: Float,
    panX: Float,
    panY: Float,
    zoom: Float,
    rotationDelta: Float,
    pageWidth: Float,
    pageHeight: Float,
): JournalBackgroundTransform {
    val width = pageWidth.takeIf { it.isFinite() && it > 0f } ?: JOURNAL_DEFAULT_PAGE_WIDTH
    val height = pageHeight.takeIf { it.isFinite() && it > 0f } ?: JOURNAL_DEFAULT_PAGE_HEIGHT
    val current = normalized(width, height)
    val focusX = centroidX.takeIf { it.isFinite() } ?: width / 2f
    val focusY = centroidY.takeIf { it.isFinite() } ?: height / 2f
    val gestureX = panX.takeIf { it.isFinite() } ?: 0f
    val gestureY = panY.takeIf { it.isFinite() } ?: 0f
    val gestureZoom = zoom.takeIf { it.isFinite() && it > 0f } ?: 1f
    val gestureRotation = rotationDelta.takeIf { it.isFinite() } ?: 0f
    val centerX = width / 2f
    val centerY = height / 2f
    val localFocusX = current.offsetX + centerX - focusX
    val localFocusY = current.offsetY + centerY - focusY
    val radians = gestureRotation * (PI.toFloat() / 180f)
    val cosine = cos(radians)
    val sine = sin(radians)
    val nextScale = (current.scale * gestureZoom).coerceIn(
        JOURNAL_MIN_SCALE,
        JOURNAL_MAX_SCALE,
    )
    // Derived from the clamped scale, so at scale 10 a zoom of 2 yields 1 and the offsets stop
    // moving with the zoom.
    val effectiveZoom = (nextScale / current.scale)
        .takeIf { it.isFinite() && it > 0f }
        ?: 1f
    val rotatedFocusX = localFocusX * cosine - localFocusY * sine
    val rotatedFocusY = localFocusX * sine + localFocusY * cosine

    return JournalBackgroundTransform(
        scale = nextScale,
        offsetX = focusX + rotatedFocusX * effectiveZoom + gestureX - centerX,
        offsetY = focusY + rotatedFocusY * effectiveZoom + gestureY - centerY,
        rotation = current.rotation + gestureRotation,
    ).normalized(width, height)
}

/**
 * Inverts the element's placement: it subtracts the box centre, divides by scale, rotates back by
 * the element rotation and re-adds half the size, then checks the box bounds inclusively.
 * Non-finite input, an empty box or a scale near zero return false.
 */
fun PageElement.containsPagePoint(pageX: Float, pageY: Float): Boolean {
    if (!pageX.isFinite() || !pageY.isFinite() || width <= 0f || height <= 0f) {
        return false
    }
    val effectiveScale = scale.takeIf { it.isFinite() && abs(it) > 0.0001f } ?: return false
    val centerX = x + width / 2f
    val centerY = y + height / 2f
    val local = JournalPagePoint(
        x = (pageX - centerX) / effectiveScale,
        y = (pageY - centerY) / effectiveScale,
    )
    val unrotated = rotateJournalPoint(local, -(rotation.takeIf { it.isFinite() } ?: 0f))
    val localX = unrotated.x + width / 2f
    val localY = unrotated.y + height / 2f
    return localX in 0f..width && localY in 0f..height
}

/**
 * A page missing from the list is treated as one past the end. With three stored pages that gives
 * index 3 and four pages in total. The tail page may go forward only when it has content, in which
 * case a next page is to be created.
 */
internal fun journalPageNavigationState(
    pages: List<JournalPage>,
    currentPage: JournalPage,
): JournalPageNavigationState {
    val rawIndex = pages.indexOfFirst { it.id == currentPage.id }
    val currentIndex = if (rawIndex >= 0) rawIndex else pages.size
    val totalPageCount = maxOf(pages.size, currentIndex + 1, 1)
    val isTailPage = currentIndex >= totalPageCount - 1
    val currentHasContent = currentPage.hasContent()
    return JournalPageNavigationState(
        currentIndex = currentIndex,
        pageNumber = currentIndex + 1,
        totalPages = totalPageCount,
        canGoPrevious = currentIndex > 0,
        canGoNext = !isTailPage || currentHasContent,
        hasStoredNextPage = !isTailPage,
        shouldCreateNextPage = isTailPage && currentHasContent,
    )
}

/**
 * Non-finite x, y or rotation keep the old value, and a bad scale falls back to the old one or 1.
 * zIndex is taken as given. The revision is not bumped here; withElement or withNextRevision do
 * that.
 */
fun PageElement.withTransform(
    x: Float = this.x,
    y: Float = this.y,
    scale: Float = this.scale,
    rotation: Float = this.rotation,
    zIndex: Int = this.zIndex,
): PageElement {
    val nextX = x.takeIf { it.isFinite() } ?: this.x
    val nextY = y.takeIf { it.isFinite() } ?: this.y
    val nextScale = normalizedJournalElementScale(scale, fallback = this.scale)
    val nextRotation = rotation.takeIf { it.isFinite() } ?: this.rotation
    return when (this) {
        is PageElement.FormatElement ->
            copy(
                x = nextX,
                y = nextY,
                scale = nextScale,
                rotation = nextRotation,
                zIndex = zIndex,
            )
        is PageElement.TextElement ->
            copy(
                x = nextX,
                y = nextY,
                scale = nextScale,
                rotation = nextRotation,
                zIndex = zIndex,
            )
        is PageElement.ImageElement ->
            copy(
                x = nextX,
                y = nextY,
                scale = nextScale,
                rotation = nextRotation,
                zIndex = zIndex,
            )
        is PageElement.VideoElement ->
            copy(
                x = nextX,
                y = nextY,
                scale = nextScale,
                rotation = nextRotation,
                zIndex = zIndex,
            )
        is PageElement.StickerElement ->
            copy(
                x = nextX,
                y = nextY,
                scale = nextScale,
                rotation = nextRotation,
                zIndex = zIndex,
            )
        is PageElement.BrushElement ->
            copy(
                x = nextX,
                y = nextY,
                scale = nextScale,
                rotation = nextRotation,
                zIndex = zIndex,
            )
    }
}

private fun PageElement.withRevision(
    version: Int = this.version,
    updatedAt: Long = this.updatedAt,
): PageElement = when (this) {
    is PageElement.FormatElement ->
        copy(version = version, updatedAt = updatedAt)
    is PageElement.TextElement ->
        copy(version = version, updatedAt = updatedAt)
    is PageElement.ImageElement ->
        copy(version = version, updatedAt = updatedAt)
    is PageElement.VideoElement ->
        copy(version = version, updatedAt = updatedAt)
    is PageElement.StickerElement ->
        copy(version = version, updatedAt = updatedAt)
    is PageElement.BrushElement ->
        copy(version = version, updatedAt = updatedAt)
}

/**
 * Version never drops below 1, and updatedAt always moves forward even when the clock is behind: a
 * stored 5000 at clock 4000 becomes 5001.
 */
private fun PageElement.withNextRevision(): PageElement = withRevision(
    version = (version + 1).coerceAtLeast(1),
    updatedAt = max(System.currentTimeMillis(), updatedAt + 1L),
)

/**
 * Only rejects non-finite or non-positive values; no upper bound is applied.
 */
private fun normalizedJournalElementScale(
    requested: Float,
    fallback: Float,
): Float {
    val safeFallback = fallback
        .takeIf { it.isFinite() && it > 0f }
        ?: 1f
    return requested.takeIf { it.isFinite() && it > 0f } ?: safeFallback
}

/**
 * An owner id that trims to blank never matches, so such elements are left alone by the eraser.
 */
fun PageElement.isOwnedBy(accountId: String): Boolean {
    val owner = ownerAccountId.trim()
    return owner.isNotEmpty() && owner == accountId.trim()
}
