/*
 * Converts points between an element's canvas-scaled local space and page coordinates, and applies
 * zoom, rotate and pan gestures to a PageElement. The point mappings and the page gesture all
 * pivot on the element's center (x + width/2, y + height/2). A non-finite input falls back to a
 * neutral value (scale 1, rotation 0, offset 0), and so does a non-positive scale or zoom. The
 * local gesture entry maps its centroid to a page point and divides the pan by the canvas scale.
 * It then hands off to the page gesture, which returns the result of withTransform.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps a pointer position in the element's local (canvas-scaled) space to a page point,
 * applying the element's scale and rotation around its center.
 */
fun pagePointForJournalElementLocalPointer(
    element: PageElement,
    localPointerPx: Offset,
    canvasScale: Float,
): Offset {
    val safeCanvasScale = canvasScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val elementScale = element.scale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val rotationDegrees = element.rotation.takeIf { it.isFinite() } ?: 0f
    val rotation = rotationDegrees * (PI.toFloat() / 180f)
    // Dividing by the canvas scale turns canvas pixels into page units, and subtracting half the
    // size puts the origin at the center; with width 100 and canvas scale 2, pointer x 100 gives
    // 50 - 50 = 0.
    val localX = localPointerPx.x / safeCanvasScale - element.width / 2f
    val localY = localPointerPx.y / safeCanvasScale - element.height / 2f
    val scaledX = localX * elementScale
    val scaledY = localY * elementScale
    // This rotates by the element's angle: at 90° the local offset (10, 0) becomes roughly (0,
    // 10).
    val rotatedX = scaledX * cos(rotation) - scaledY * sin(rotation)
    val rotatedY = scaledX * sin(rotation) + scaledY * cos(rotation)
    return Offset(
        x = element.x + element.width / 2f + rotatedX,
        y = element.y + element.height / 2f + rotatedY,
    )
}

/**
 * Inverse of [pagePointForJournalElementLocalPointer]: maps a page point back into the
 * element's local pointer space, scaled by the canvas scale.
 */
fun localPointerForJournalElementPagePoint(
    element: PageElement,
    pagePoint: Offset,
    canvasScale: Float,
): Offset {
    val safeCanvasScale = canvasScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val elementScale = element.scale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val rotationDegrees = element.rotation.takeIf { it.isFinite() } ?: 0f
    // Uniform scaling commutes with rotation, so dividing by the scale before un-rotating by the
    // negated angle still inverts the forward mapping.
    val rotation = -rotationDegrees * (PI.toFloat() / 180f)
    val localX = (pagePoint.x - (element.x + element.width / 2f)) / elementScale
    val localY = (pagePoint.y - (element.y + element.height / 2f)) / elementScale
    val rotatedX = localX * cos(rotation) - localY * sin(rotation)
    val rotatedY = localX * sin(rotation) + localY * cos(rotation)
    // Re-adding half the size restores top-left-relative coordinates, and multiplying by the
    // canvas scale returns to canvas pixels.
    return Offset((rotatedX + element.width / 2f) * safeCanvasScale, (rotatedY + element.height / 2f) * safeCanvasScale)
}

/**
 * Takes a gesture reported in the element's local canvas pixels, sanitizes it, and delegates to
 * the page-space variant.
 */
fun transformJournalElementForGesture(
    element: PageElement,
    localCentroidPx: Offset,
    panPx: Offset,
    zoom: Float,
    rotationDelta: Float,
    canvasScale: Float,
): PageElement {
    val safeCanvasScale = canvasScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeZoom = zoom.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeRotationDelta = rotationDelta.takeIf { it.isFinite() } ?: 0f
    val pageCentroid = pagePointForJournalElementLocalPointer(element, localCentroidPx, safeCanvasScale)
    return transformJournalElementForPageGesture(
        element = element,
        pageCentroid = pageCentroid,
        panPage = panPx / safeCanvasScale,
        zoom = safeZoom,
        rotationDelta = safeRotationDelta,
    )
}

/**
 * Applies a zoom/rotate/pan gesture in page coordinates: the element's center is rotated and
 * scaled around the gesture centroid, then translated by the pan.
 */
fun transformJournalElementForPageGesture(
    element: PageElement,
    pageCentroid: Offset,
    panPage: Offset,
    zoom: Float,
    rotationDelta: Float,
): PageElement {
    val safeZoom = zoom.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeRotationDelta = rotationDelta.takeIf { it.isFinite() } ?: 0f
    val currentScale = element.scale.takeIf { it.isFinite() && it > 0f } ?: 1f
    // If the zoom would push the scale to a non-finite or zero value, the scale stays unchanged.
    val targetScale = (currentScale * safeZoom).takeIf { it.isFinite() && it > 0f } ?: currentScale
    // This is the factor actually applied to the center offset. For example, scale 2 with zoom 1.5
    // gives target 3 and delta 1.5, and the delta is 1 whenever the target fell back.
    val scaleDelta = (targetScale / currentScale).takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeCentroid = Offset(
        pageCentroid.x.takeIf { it.isFinite() } ?: 0f,
        pageCentroid.y.takeIf { it.isFinite() } ?: 0f,
    )
    val safePan = Offset(
        panPage.x.takeIf { it.isFinite() } ?: 0f,
        panPage.y.takeIf { it.isFinite() } ?: 0f,
    )
    val centerX = element.x + element.width / 2f
    val centerY = element.y + element.height / 2f
    // The centroid-to-center vector is rotated and scaled, so the element orbits the gesture point
    // rather than spinning in place.
    val dx = centerX - safeCentroid.x
    val dy = centerY - safeCentroid.y
    val rotationRadians = (PI.toFloat() / 180f) * safeRotationDelta
    val rotatedDx = dx * cos(rotationRadians) - dy * sin(rotationRadians)
    val rotatedDy = dx * sin(rotationRadians) + dy * cos(rotationRadians)
    // With center (100, 0), centroid (0, 0), zoom 2, no rotation and pan (5, 0), the new center is
    // (205, 0).
    val newCenterX = safeCentroid.x + rotatedDx * scaleDelta + safePan.x
    val newCenterY = safeCentroid.y + rotatedDy * scaleDelta + safePan.y
    // Position is stored as the top-left corner, so half the unscaled size is subtracted, and the
    // rotation delta is added to the stored angle.
    return element.withTransform(
        x = newCenterX - element.width / 2f,
        y = newCenterY - element.height / 2f,
        scale = targetScale,
        rotation = element.rotation + safeRotationDelta,
    )
}
