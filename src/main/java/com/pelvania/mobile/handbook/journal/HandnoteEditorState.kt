/*
 * Pure helpers for the handnote journal editor that turn touches into selections, editor modes and
 * deletions. Functions on JournalPage and HandnoteSelectionState return new values or the same
 * receiver and never mutate shared state. Hit-testing takes page coordinates, which
 * handnotePagePointFromCanvasPoint derives from canvas coordinates. Trash zones are rectangles
 * that are centred horizontally and clamped so they always fit the page or viewport. A drop point
 * inside such a zone deletes the element, but only when the account owns it.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset

/**
 * Text is committed only when a different element is targeted, so a null editing id never commits.
 * Text, brush and format targets all map to the NONE tool.
 */
internal fun prepareHandnoteGestureTarget(
    editingTextElementId: String?,
    target: PageElement
): HandnoteGestureTargetPreparation =
    HandnoteGestureTargetPreparation(
        shouldCommitEditingText = editingTextElementId != null && editingTextElementId != target.id,
        selectedElementId = target.id,
        editorTool = when (target) {
            is PageElement.ImageElement,
            is PageElement.VideoElement -> JournalEditorTool.MEDIA
            is PageElement.StickerElement -> JournalEditorTool.STICKER
            is PageElement.TextElement,
            is PageElement.BrushElement,
            is PageElement.FormatElement -> JournalEditorTool.NONE
        }
    )

internal fun handnoteTrashDropZoneForPage(
    pageWidth: Float,
    pageHeight: Float,
    zoneWidth: Float,
    zoneHeight: Float,
    bottomMargin: Float
): HandnoteTrashDropZone {
    // Non-finite or non-positive sizes fall back to 1, so the centring and the edge maths below
    // never produce NaN or negative widths.
    val safePageWidth = pageWidth.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safePageHeight = pageHeight.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeZoneWidth = zoneWidth.takeIf { it.isFinite() && it > 0f }?.coerceAtMost(safePageWidth) ?: 1f
    val safeZoneHeight = zoneHeight.takeIf { it.isFinite() && it > 0f }?.coerceAtMost(safePageHeight) ?: 1f
    // The margin is capped so the zone's top never goes above the page, e.g. a page height of 800,
    // a zone of 100 and a margin of 750 is capped to 700, giving top 0.
    val margin = bottomMargin.takeIf { it.isFinite() && it >= 0f }
        ?.coerceAtMost(safePageHeight - safeZoneHeight)
        ?: 0f
    // The zone is centred, e.g. a zone 200 wide on a page 1000 wide gives left 400 and right 600.
    val left = (safePageWidth - safeZoneWidth) / 2f
    val top = safePageHeight - margin - safeZoneHeight
    return HandnoteTrashDropZone(
        left = left,
        top = top,
        right = left + safeZoneWidth,
        bottom = top + safeZoneHeight
    )
}

internal fun handnoteTrashDropZoneForViewport(
    viewportWidth: Float,
    viewportHeight: Float,
    zoneWidth: Float,
    zoneHeight: Float,
    bottomInset: Float,
    bottomMargin: Float
): HandnoteTrashDropZone {
    val safeViewportWidth = viewportWidth.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeViewportHeight = viewportHeight.takeIf { it.isFinite() && it > 0f } ?: 1f
    val safeZoneWidth = zoneWidth.takeIf { it.isFinite() && it > 0f }?.coerceAtMost(safeViewportWidth) ?: 1f
    val safeZoneHeight = zoneHeight.takeIf { it.isFinite() && it > 0f }?.coerceAtMost(safeViewportHeight) ?: 1f
    // The inset and margin are each capped at the viewport height, but their sum is not, which is
    // why bottom is clamped afterwards. For example, a viewport of 600, inset 500, margin 100 and
    // zone 80 gives 0, which is raised to 80, so top is 0.
    val safeBottomInset = bottomInset.takeIf { it.isFinite() && it >= 0f }?.coerceAtMost(safeViewportHeight) ?: 0f
    val safeBottomMargin = bottomMargin.takeIf { it.isFinite() && it >= 0f }?.coerceAtMost(safeViewportHeight) ?: 0f
    val left = (safeViewportWidth - safeZoneWidth) / 2f
    // Keep the whole zone inside the viewport even when inset and margin exceed the free space.
    val bottom = (safeViewportHeight - safeBottomInset - safeBottomMargin)
        .coerceIn(safeZoneHeight, safeViewportHeight)
    val top = bottom - safeZoneHeight
    return HandnoteTrashDropZone(
        left = left,
        top = top,
        right = left + safeZoneWidth,
        bottom = bottom
    )
}

internal fun handnotePagePointFromCanvasPoint(
    canvasPoint: Offset,
    pageOrigin: Offset,
    canvasScale: Float
): Offset {
    // A scale of zero, a negative scale or a NaN scale falls back to 1 to avoid dividing by zero.
    // For example, canvas point (250,130), origin (50,30) and scale 2 give page point (100,50).
    val safeScale = canvasScale.takeIf { it.isFinite() && it > 0f } ?: 1f
    return Offset(
        x = (canvasPoint.x - pageOrigin.x) / safeScale,
        y = (canvasPoint.y - pageOrigin.y) / safeScale
    )
}

internal fun handnoteReleaseCentroid(
    releasedPositions: List<Offset>,
    fallback: Offset
): Offset {
    // Unspecified positions are dropped before averaging. An empty list yields the fallback, and
    // positions (0,0) and (10,20) average to (5,10).
    val remaining = releasedPositions.filterNot { it == Offset.Unspecified }
    return when {
        remaining.isEmpty() -> fallback
        remaining.size == 1 -> remaining.single()
        else -> remaining.fold(Offset.Zero) { acc, position -> acc + position } / remaining.size.toFloat()
    }
}

/**
 * This is true only when the dropped element is the one being edited and no persisted copy exists.
 */
internal fun shouldDiscardTransientTextDraftOnTrashDrop(
    editingTextElementId: String?,
    elementId: String,
    hasPersistedElement: Boolean
): Boolean = editingTextElementId == elementId && !hasPersistedElement

internal fun JournalPage.deleteOwnedHandnoteElement(
    elementId: String,
    accountId: String
): JournalPage {
    // An unknown id or an element owned by another account returns this same page unchanged.
    val target = elements.firstOrNull { it.id == elementId } ?: return this
    return if (target.isOwnedBy(accountId)) withoutElement(elementId) else this
}

/**
 * Drops outside the zone are ignored, and ownership is still enforced inside it.
 */
internal fun JournalPage.deleteHandnoteElementOnTrashDrop(
    elementId: String,
    dropPoint: Offset,
    trashZone: HandnoteTrashDropZone,
    accountId: String
): JournalPage =
    if (trashZone.contains(dropPoint)) deleteOwnedHandnoteElement(elementId, accountId) else this

internal fun HandnoteSelectionState.selectElement(
    element: PageElement,
    editable: Boolean
): HandnoteSelectionState {
    // Non-editable state or a format element keeps the whole previous state, including any earlier
    // selection.
    if (!editable || element is PageElement.FormatElement) return this
    return copy(
        selectedElementId = element.id,
        mode = when (element) {
            is PageElement.TextElement -> HandnoteEditorMode.Text(element.id)
            is PageElement.BrushElement -> HandnoteEditorMode.Draw(element.id)
            is PageElement.ImageElement,
            is PageElement.VideoElement -> HandnoteEditorMode.Media(element.id)
            is PageElement.StickerElement -> HandnoteEditorMode.Sticker(element.id)
            is PageElement.FormatElement -> HandnoteEditorMode.Default
        }
    )
}

internal fun HandnoteSelectionState.clearSelection(): HandnoteSelectionState =
    copy(selectedElementId = null, mode = HandnoteEditorMode.Default)

/**
 * Format mode locks the selection, so afterEmptyTap leaves it in place.
 */
internal fun HandnoteSelectionState.isFormatLocked(): Boolean =
    mode == HandnoteEditorMode.Format

/**
 * Precedence runs as follows: the FORMAT tool wins, then the mode of a selected non-format
 * element, then an editing text id, then BRUSH as Draw(null), and otherwise Default.
 */
internal fun resolveHandnoteEditorMode(
    tool: JournalEditorTool,
    selectedElement: PageElement? = null,
    editingTextElementId: String? = null
): HandnoteEditorMode {
    if (tool == JournalEditorTool.FORMAT) return HandnoteEditorMode.Format
    selectedElement?.takeIf { it !is PageElement.FormatElement }?.let { element ->
        val selected = HandnoteSelectionState().selectElement(element, editable = true)
        return selected.mode
    }
    editingTextElementId?.let { return HandnoteEditorMode.Text(it) }
    return when (tool) {
        JournalEditorTool.BRUSH -> HandnoteEditorMode.Draw(null)
        else -> HandnoteEditorMode.Default
    }
}

internal fun HandnoteSelectionState.afterEmptyTap(): HandnoteSelectionState =
    if (isFormatLocked()) this else clearSelection()

/**
 * Format elements and blank text are never hit. The stable descending sort means that among equal
 * zIndex values the earlier list entry wins.
 */
internal fun JournalPage.topmostElementAt(
    pageX: Float,
    pageY: Float
): PageElement? = elements
    .asSequence()
    .filterNot { it is PageElement.FormatElement }
    .filterNot { it is PageElement.TextElement && it.text.isBlank() }
    .sortedByDescending { it.zIndex }
    .firstOrNull { it.containsPagePoint(pageX, pageY) }

/**
 * Unlike topmostElementAt, only owned elements count, and a blank text element stays hittable when
 * it is the transient draft. maxByOrNull returns the first element with the highest zIndex.
 */
internal fun JournalPage.topmostEditableElementAt(
    pageX: Float,
    pageY: Float,
    accountId: String,
    transientTextElementId: String? = null
): PageElement? = elements
    .asSequence()
    .filterNot { it is PageElement.FormatElement }
    .filterNot { it is PageElement.TextElement && it.text.isBlank() && it.id != transientTextElementId }
    .filter { it.isOwnedBy(accountId) && it.containsPagePoint(pageX, pageY) }
    .maxByOrNull { it.zIndex }

internal fun JournalPage.handnoteGestureTargetAt(
    pageX: Float,
    pageY: Float,
    accountId: String,
    transientTextElementId: String? = null
): PageElement? {
    return topmostEditableElementAt(pageX, pageY, accountId, transientTextElementId)
}

/**
 * This checks any non-format, non-blank element regardless of owner or stacking order.
 */
internal fun JournalPage.hasElementAt(pageX: Float, pageY: Float): Boolean = elements.any {
    it !is PageElement.FormatElement &&
        !(it is PageElement.TextElement && it.text.isBlank()) &&
        it.containsPagePoint(pageX, pageY)
}

/**
 * All four conditions must hold, so blank text and format elements never receive touches.
 */
internal fun shouldReceiveHandnoteElementTouches(
    interactionsEnabled: Boolean,
    editable: Boolean,
    element: PageElement
): Boolean =
    interactionsEnabled && editable && element !is PageElement.FormatElement &&
        !(element is PageElement.TextElement && element.text.isBlank())
