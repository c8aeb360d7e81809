package com.pelvania.mobile.handbook

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondMemoryAlbumPalette
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.rememberListenBondColors
import kotlin.math.min

/**
 * Every pagination layout revision includes this value by default, so changing it makes every
 * previously computed key differ.
 */
const val NOTEBOOK_TYPOGRAPHY_REVISION = 2

/**
 * This default palette applies wherever no palette has been provided.
 */
private val LocalRelationshipHandbookPalette = staticCompositionLocalOf<RelationshipHandbookPalette> {
    RelationshipHandbookPalette()
}

@Composable
private fun rememberRelationshipHandbookPalette(): RelationshipHandbookPalette {
    val colors = rememberListenBondColors()
    val scheme = MaterialTheme.colorScheme
    // The palette is rebuilt only when the app colors or the Material scheme change.
    return remember(colors, scheme) {
        // The header and page fills use the same fixed page-face color in both light and dark
        // modes.
        RelationshipHandbookPalette(
            headerFill = relationshipHandbookPageFaceColor(),
            pageFill = relationshipHandbookPageFaceColor(),
            headerBorder = if (colors.isDark) colors.moduleBorder else scheme.outlineVariant,
            genderBandFill = if (colors.isDark) colors.surfaceSoft else scheme.surfaceContainer,
            pageShadow = if (colors.isDark) colors.shadowLarge else colors.shadowMedium,
            rowBorder = if (colors.isDark) colors.moduleBorder else scheme.outlineVariant,
            fieldBorder = if (colors.isDark) {
                // In dark mode the field border is the module border at 58% alpha, fainter than
                // the row border.
                colors.moduleBorder.copy(alpha = 0.58f)
            } else {
                scheme.outlineVariant
            },
            primaryRule = scheme.primary,
            primaryText = scheme.onSurface,
            secondaryText = scheme.onSurfaceVariant,
            tertiaryText = scheme.onSurfaceVariant.copy(
                alpha = if (colors.isDark) 0.78f else 0.82f,
            ),
            accent = scheme.primary,
            accentSoft = scheme.primaryContainer,
            accentSoftAlt = scheme.errorContainer,
            buttonBorder = scheme.error,
            success = if (colors.isDark) colors.success else scheme.secondary,
            onPrimary = scheme.onSurfaceVariant,
        )
    }
}

internal val notebookHeaderHeight = 68.dp
internal val notebookFooterHeight = 54.dp
internal val notebookTabStripHeight = 48.dp
internal val notebookMarkerSlot = 24.dp
internal val notebookRuleClearance = 6.dp

private val notebookPageShape = ListenBondShapes.corner10
private val notebookActionShape = ListenBondShapes.corner8

private val handbookChineseInkFont = FontFamily(Font(R.font.relationship_handbook_ink))

internal val notebookEntryTextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = ListenBondTypeScale.font18,
    fontFamily = handbookChineseInkFont,
    lineHeight = ListenBondTypeScale.font30,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

internal val notebookPromptTextStyle = notebookEntryTextStyle.copy(
    fontSize = ListenBondTypeScale.font14,
    fontStyle = FontStyle.Italic,
    lineHeight = ListenBondTypeScale.font22,
)

internal val notebookMetaTextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = ListenBondTypeScale.font11,
    lineHeight = ListenBondTypeScale.font16,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private val notebookPageTitleStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = ListenBondTypeScale.font18,
    fontWeight = FontWeight.SemiBold,
    lineHeight = ListenBondTypeScale.font24,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

fun relationshipHandbookTabWeight(visibleTabCount: Int): Float {
    // A count of zero or less is treated as 1, giving full width instead of a division by zero.
    // Four tabs give 0.25 each.
    return 1f / visibleTabCount.coerceAtLeast(1)
}

fun relationshipHandbookTabDisplayLabel(page: RelationshipHandbookPageKey): String {
    return when (page) {
        RelationshipHandbookPageKey.MANUAL -> "关系说明书"
        RelationshipHandbookPageKey.PREFERENCES -> "偏好"
        RelationshipHandbookPageKey.WISHES -> "共同愿望"
        RelationshipHandbookPageKey.COMPLETED_WISHES -> "已完成愿望"
        RelationshipHandbookPageKey.CUSTOM -> "手记"
    }
}

fun relationshipHandbookPageFaceColor(): Color = ListenBondMemoryAlbumPalette.artWhite

fun relationshipHandbookTabLabelFitScale(
    measuredWidthPx: Int,
    measuredHeightPx: Int,
    availableWidthPx: Int,
    availableHeightPx: Int,
): Float {
    // Zero or negative sizes are raised to 1 so neither division can be by zero.
    val safeMeasuredWidth = measuredWidthPx.coerceAtLeast(1)
    val safeMeasuredHeight = measuredHeightPx.coerceAtLeast(1)
    val widthFit = availableWidthPx.coerceAtLeast(1).toFloat() / safeMeasuredWidth.toFloat()
    val heightFit = availableHeightPx.coerceAtLeast(1).toFloat() / safeMeasuredHeight.toFloat()
    // The result lies between 0.01 and 1, so a label is only ever shrunk, never enlarged. For
    // example, a label measured at 200 px wide and 40 px high, in a 150 by 48 slot, gets min(0.75,
    // 1.2) = 0.75.
    return min(1f, min(widthFit, heightFit)).coerceAtLeast(0.01f)
}

fun notebookPaginationLayoutRevision(
    textWidthPx: Int,
    linePitchPx: Float,
    availableLineSlots: Int,
    fontScale: Float,
    typographyRevision: Int = NOTEBOOK_TYPOGRAPHY_REVISION,
): NotebookPaginationLayoutRevision {
    return NotebookPaginationLayoutRevision(
        textWidthPx = textWidthPx,
        linePitchPx = linePitchPx,
        availableLineSlots = availableLineSlots,
        fontScale = fontScale,
        typographyRevision = typographyRevision,
    )
}

fun notebookPaginationTextRevision(
    section: RelationshipHandbookPageKey,
    editingEntryId: String?,
    editingKind: String?,
    editingText: String,
    manualDraftText: String,
    preferenceDraftText: String,
    wishDraftText: String,
): NotebookPaginationTextRevision {
    // A null or unrecognised editing kind gives a null section, and then the editing text is never
    // counted.
    val editingSection = runCatching {
        RelationshipHandbookEditableKind.valueOf(editingKind ?: "")
    }.getOrNull()?.let { kind ->
        when (kind) {
            RelationshipHandbookEditableKind.MANUAL -> RelationshipHandbookPageKey.MANUAL
            RelationshipHandbookEditableKind.PREFERENCE -> RelationshipHandbookPageKey.PREFERENCES
            RelationshipHandbookEditableKind.WISH -> RelationshipHandbookPageKey.WISHES
        }
    }
    // Completed wishes and custom pages have no draft, so they contribute an empty draft text.
    val activeDraft = when (section) {
        RelationshipHandbookPageKey.MANUAL -> manualDraftText
        RelationshipHandbookPageKey.PREFERENCES -> preferenceDraftText
        RelationshipHandbookPageKey.WISHES -> wishDraftText
        RelationshipHandbookPageKey.COMPLETED_WISHES -> ""
        RelationshipHandbookPageKey.CUSTOM -> ""
    }
    // The editing text only counts when the entry being edited belongs to this section.
    return NotebookPaginationTextRevision(
        editingText = editingText.takeIf { editingEntryId != null && editingSection == section },
        activeDraftText = activeDraft,
    )
}

/**
 * The key changes whenever anything that affects this section's page breaks changes. Ids that do
 * not belong to this section are dropped, so expanding or editing an entry elsewhere leaves this
 * key unchanged.
 */
private fun notebookSectionPaginationKey(
    state: RelationshipHandbookUiState,
    section: RelationshipHandbookPageKey,
    layoutRevision: NotebookPaginationLayoutRevision,
): NotebookSectionPaginationKey {
    val authoredIds = when (section) {
        RelationshipHandbookPageKey.MANUAL -> state.snapshot.manualEntries.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.PREFERENCES -> state.snapshot.preferenceEntries.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.WISHES -> state.snapshot.wishEntries.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.COMPLETED_WISHES -> state.completedWishes.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.CUSTOM -> emptySet()
    }
    val authoredEntries = when (section) {
        RelationshipHandbookPageKey.MANUAL -> state.snapshot.manualEntries
        RelationshipHandbookPageKey.PREFERENCES -> state.snapshot.preferenceEntries
        RelationshipHandbookPageKey.WISHES -> state.snapshot.wishEntries
        RelationshipHandbookPageKey.COMPLETED_WISHES -> state.completedWishes
        RelationshipHandbookPageKey.CUSTOM -> emptyList()
    }
    val revision = notebookPaginationTextRevision(
        section = section,
        editingEntryId = state.editingEntryId,
        editingKind = state.editingKind,
        editingText = state.editingText,
        manualDraftText = state.manualDraftText,
        preferenceDraftText = state.preferenceDraftText,
        wishDraftText = state.wishDraftText,
    )
    return NotebookSectionPaginationKey(
        section = section,
        entries = authoredEntries,
        hasDraft = when (section) {
            RelationshipHandbookPageKey.MANUAL -> state.manualDraftText.isNotBlank()
            RelationshipHandbookPageKey.PREFERENCES -> state.preferenceDraftText.isNotBlank()
            RelationshipHandbookPageKey.WISHES -> state.wishDraftText.isNotBlank()
            RelationshipHandbookPageKey.COMPLETED_WISHES -> false
            RelationshipHandbookPageKey.CUSTOM -> false
        },
        textRevision = revision,
        textWidthPx = layoutRevision.textWidthPx,
        linePitchPx = layoutRevision.linePitchPx,
        availableLineSlots = layoutRevision.availableLineSlots,
        fontScale = layoutRevision.fontScale,
        typographyRevision = layoutRevision.typographyRevision,
        promptSeed = if (section == RelationshipHandbookPageKey.PREFERENCES) {
            // Only the preferences section uses the prompt seed. Other sections use 0, so a seed
            // change does not alter their keys.
            state.preferencePromptSeed
        } else {
            0
        },
        expandedEntryId = state.expandedEntryId.takeIf { it in authoredIds },
        editingEntryId = state.editingEntryId.takeIf { it in authoredIds },
        editingKind = state.editingKind.takeIf { state.editingEntryId in authoredIds },
        editingCursorOffset = state.editingCursorOffset.takeIf { state.editingEntryId in authoredIds },
        accountId = state.snapshot.currentAccountId,
    )
}

fun relationshipHandbookViewModelKey(
    accountId: String?,
    relationshipSpaceId: String? = null,
): String {
    // A null or blank account becomes "guest", and a blank space id is left out. For example, " a1
    // " gives "relationship-handbook:a1", and with space "s" it gives
    // "relationship-handbook:a1:s".
    val normalizedAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: "guest"
    val normalizedSpaceId = relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
    return if (normalizedSpaceId == null) {
        "relationship-handbook:$normalizedAccountId"
    } else {
        "relationship-handbook:$normalizedAccountId:$normalizedSpaceId"
    }
}

fun resolveRelationshipJournalAccountId(
    explicitAccountId: String?,
    snapshotAccountId: String,
): String {
    // A blank explicit id falls back to the trimmed snapshot id, which may itself be empty.
    return explicitAccountId?.trim()?.takeIf { it.isNotEmpty() } ?: snapshotAccountId.trim()
}

/**
 * A request counts only when it is positive and differs from the last handled one. Without a
 * usable page snapshot the handled value stays unchanged, so the same request is tried again
 * later. Once a snapshot exists the request is marked handled even when there are no content
 * pages, and then no jump happens.
 */
fun resolveJournalDirectoryEntryRequest(
    entryRequest: Int,
    handledEntryRequest: Int,
    hasUsablePageSnapshot: Boolean,
    hasContentPages: Boolean,
): JournalDirectoryEntryDecision {
    if (entryRequest <= 0 || entryRequest == handledEntryRequest) {
        return JournalDirectoryEntryDecision(
            shouldJump = false,
            handledRequest = handledEntryRequest,
        )
    }
    if (!hasUsablePageSnapshot) {
        return JournalDirectoryEntryDecision(
            shouldJump = false,
            handledRequest = handledEntryRequest,
        )
    }
    return JournalDirectoryEntryDecision(
        shouldJump = hasContentPages,
        handledRequest = entryRequest,
    )
}
