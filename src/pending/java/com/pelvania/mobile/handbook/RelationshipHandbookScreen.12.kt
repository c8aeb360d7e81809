package com.pelvania.mobile.handbook

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints

// Laying out notebook content: wrapping text into line items, measuring and
// sizing input lines, and splitting items into rendered pages with stable page keys.

internal val notebookEntryTextStyle =
    NotebookTextStyle

internal val notebookPromptTextStyle =
    NotebookTextStyle

internal val notebookMetaTextStyle =
    NotebookMetaStyle

private fun buildCompletedWishSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): List<NotebookPageItem> =
    buildList {
        // Anchors are built from entryId rather than the list position.
        state.completedWishes.forEachIndexed { _, wish ->
            appendWrappedTextItems(
                target = this,
                text = wish.text,
                style = notebookEntryTextStyle,
                kind = NotebookLineKind.DONE,
                leadGlyph = NotebookLeadGlyph.COMPLETED_STAR,
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                identity = "completed:${wish.entryId}:text"
            )
            appendWrappedTextItems(
                target = this,
                text = "完成于 ${wish.completedAt.displayDateLabel()}",
                style = notebookMetaTextStyle,
                kind = NotebookLineKind.DONE_META,
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                identity = "completed:${wish.entryId}:meta"
            )
        }
    }

private fun buildInputItem(
    value: String,
    placeholder: String? = null,
    identity: String = "input",
    initialCursorOffset: Int? = null,
    autoFocus: Boolean = false,
    anchorIdentity: String? = null,
    lineSlots: Int,
    leadGlyph: NotebookLeadGlyph = NotebookLeadGlyph.NONE,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: (() -> Unit)? = null
): NotebookInputItem =
    NotebookInputItem(
        value = value,
        placeholder = placeholder,
        identity = identity,
        initialCursorOffset = initialCursorOffset,
        pageAnchorIdentity = anchorIdentity,
        autoFocus = autoFocus,
        lineSlots = lineSlots.coerceAtLeast(1),
        leadGlyph = leadGlyph,
        onValueChange = onValueChange,
        onSubmit = onSubmit,
        onCancel = onCancel
    )

private fun paginateNotebookItems(
    section: RelationshipHandbookPageKey,
    items: List<NotebookPageItem>,
    capacity: Int
): List<NotebookRenderedPage> {
    // Empty content still yields one page, so the section always renders.
    if (items.isEmpty()) {
        return listOf(
            NotebookRenderedPage(
                key = section,
                items = emptyList()
            )
        )
    }

    val safeCapacity = capacity.coerceAtLeast(1)
    val sections = mutableListOf<List<NotebookPageItem>>()
    var currentSection = mutableListOf<NotebookPageItem>()
    var currentUsed = 0

    items.forEach { item ->
        val normalizedItem = when (item) {
            is NotebookInputItem -> {
                // Inputs taller than a page are shown at page height and marked scrollable, so
                // they never spill onto a second page.
                val viewport = resolveNotebookInputViewport(item.lineSlots, safeCapacity)
                item.copy(
                    lineSlots = viewport.visibleLineSlots,
                    isScrollable = viewport.isScrollable
                )
            }
            else -> item
        }
        // Action rows take no capacity and never start a page, so they stay on the page of the
        // item before them.
        if (normalizedItem is NotebookActionRowItem) {
            currentSection += normalizedItem
            return@forEach
        }

        // An oversized item is clamped to a full page and sits alone on it. Unlike
        // paginateNotebookLineSlots, it is never split.
        val itemSlots = normalizedItem.lineSlots.coerceIn(1, safeCapacity)
        if (currentSection.isNotEmpty() && currentUsed + itemSlots > safeCapacity) {
            sections += currentSection
            currentSection = mutableListOf()
            currentUsed = 0
        }

        currentSection += normalizedItem
        currentUsed += itemSlots
    }

    if (currentSection.isNotEmpty()) {
        sections += currentSection
    }

    var ordinal = 0
    return sections.map { pageItems ->
        ordinal += 1
        NotebookRenderedPage(
            key = section,
            items = pageItems.toList(),
            stableKey = resolveNotebookPageStableKey(
                section = section,
                firstContentIdentity = pageItems.firstOrNull { it.lineSlots > 0 }?.pageAnchorIdentity,
                pageIndex = ordinal - 1
            )
        )
    }
}

fun resolveNotebookPageStableKey(
    section: RelationshipHandbookPageKey,
    firstContentIdentity: String?,
    pageIndex: Int
): String {
    // A blank anchor counts as missing and falls back to the page index.
    val normalizedIdentity = firstContentIdentity?.trim()?.takeIf(String::isNotEmpty)
    return if (normalizedIdentity != null) {
        "${section.name}:$normalizedIdentity"
    } else {
        "${section.name}:page:${pageIndex.coerceAtLeast(0)}"
    }
}

// An entry that does not fit on the current page starts a new one; entries
// taller than a page are split across several pages.
fun paginateNotebookLineSlots(
    rawLineSlots: List<Int>,
    capacity: Int
): List<List<Int>> {
    if (rawLineSlots.isEmpty()) {
        return emptyList()
    }

    val pages = mutableListOf<List<Int>>()
    var currentPage = mutableListOf<Int>()
    var currentUsed = 0

    rawLineSlots.forEach { rawLineSlot ->
        var remainingSlots = rawLineSlot.coerceAtLeast(1)
        var forceNewPage = false
        // Entries taller than a page are split. With capacity 3, [2, 5] gives [[2], [3], [2]]: the
        // 5 cannot share a page, and its remainder forces a further page.
        while (remainingSlots > 0) {
            if (currentPage.isNotEmpty() &&
                (forceNewPage || remainingSlots > capacity || currentUsed + remainingSlots > capacity)
            ) {
                pages += currentPage.toList()
                currentPage = mutableListOf()
                currentUsed = 0
                forceNewPage = false
            }

            // The floor of 1 means each pass places at least one slot, so the loop ends even when
            // capacity is zero or negative.
            val remainingCapacity = (capacity - currentUsed).coerceAtLeast(1)
            val visibleSlots = minOf(remainingSlots, remainingCapacity)
            currentPage += visibleSlots
            currentUsed += visibleSlots
            remainingSlots -= visibleSlots
            if (remainingSlots > 0) {
                forceNewPage = true
            }
        }
    }

    if (currentPage.isNotEmpty()) {
        pages += currentPage.toList()
    }

    return pages
}

fun resolveNotebookInputViewport(
    measuredLineSlots: Int,
    capacity: Int
): NotebookInputViewport {
    // Example: 7 measured slots with capacity 5 give 5 visible slots, scrollable.
    val safeMeasuredLineSlots = measuredLineSlots.coerceAtLeast(1)
    val safeCapacity = capacity.coerceAtLeast(1)
    return NotebookInputViewport(
        visibleLineSlots = minOf(safeMeasuredLineSlots, safeCapacity),
        isScrollable = safeMeasuredLineSlots > safeCapacity
    )
}

private fun appendWrappedTextItems(
    target: MutableList<NotebookPageItem>,
    text: String,
    style: TextStyle,
    kind: NotebookLineKind,
    leadGlyph: NotebookLeadGlyph = NotebookLeadGlyph.NONE,
    textMeasurer: TextMeasurer,
    textWidthPx: Int,
    colorOverride: Color? = null,
    onClick: ((Int) -> Unit)? = null,
    interaction: NotebookLineInteraction = NotebookLineInteraction.VIEW,
    identity: String? = null
) {
    wrapNotebookTextLinesWithOffsets(
        text = text,
        style = style,
        textMeasurer = textMeasurer,
        textWidthPx = textWidthPx
    ).forEachIndexed { index, line ->
        target += NotebookTextLineItem(
            text = line.text,
            kind = kind,
            colorOverride = colorOverride,
            leadGlyph = if (index == 0) leadGlyph else NotebookLeadGlyph.NONE,
            onClick = onClick,
            interaction = interaction,
            renderedOffset = line.offset,
            pageAnchorIdentity = identity?.let { "$it:${line.offset}" },
            identity = identity
        )
    }
}

private fun wrapNotebookTextLines(
    text: String,
    style: TextStyle,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): List<String> =
    wrapNotebookTextLinesWithOffsets(
        text = text,
        style = style,
        textMeasurer = textMeasurer,
        textWidthPx = textWidthPx
    ).map { it.text }

private fun wrapNotebookTextLinesWithOffsets(
    text: String,
    style: TextStyle,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): List<NotebookWrappedLine> {
    // Blank or whitespace-only text becomes one empty line at offset 0, so every entry takes at
    // least one line slot.
    if (text.isBlank()) {
        return listOf(NotebookWrappedLine(text = "", offset = 0))
    }

    val wrappedLines = mutableListOf<NotebookWrappedLine>()
    var fragmentOffset = 0
    text.split('\n').forEach { fragment ->
        if (fragment.isEmpty()) {
            wrappedLines += NotebookWrappedLine(text = "", offset = fragmentOffset)
        } else {
            val measuredLine = textMeasurer.measure(
                text = AnnotatedString(fragment),
                style = style,
                constraints = Constraints(maxWidth = textWidthPx)
            )
            repeat(measuredLine.lineCount) { lineIndex ->
                val lineStart = measuredLine.getLineStart(lineIndex)
                // With visibleEnd the line text leaves out trailing whitespace, but the offset
                // still comes from lineStart, so it matches the original text.
                val lineEnd = measuredLine.getLineEnd(lineIndex, visibleEnd = true)
                wrappedLines += NotebookWrappedLine(
                    text = fragment.substring(lineStart, lineEnd),
                    offset = fragmentOffset + lineStart
                )
            }
        }
        // Adds one for the '\n' that split removed, so offsets index the original text: for
        // "ab\ncd", "cd" starts at offset 3, not 2.
        fragmentOffset += fragment.length + 1
    }
    return wrappedLines
}

private fun lineSlotsForInput(
    value: String,
    placeholder: String?,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): Int {
    // An empty input is sized by its placeholder, in the prompt style, so the prompt fits when
    // nothing is typed.
    val measuredText = if (value.isBlank()) placeholder.orEmpty() else value
    return wrapNotebookTextLines(
        text = measuredText,
        style = if (value.isBlank()) notebookPromptTextStyle else notebookEntryTextStyle,
        textMeasurer = textMeasurer,
        textWidthPx = textWidthPx
    ).size.coerceAtLeast(1)
}
