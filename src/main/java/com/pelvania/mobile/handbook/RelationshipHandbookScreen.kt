/*
 * Lays out the relationship handbook as a ruled paper notebook in Jetpack Compose and hosts its
 * handnote journal. RelationshipHandbookScreen gets a ViewModel keyed by account and space, runs
 * the load, refresh and page-count effects, and passes its state to
 * RelationshipHandbookScreenContent under the palette provider that the notebook composables read.
 * buildNotebookPages turns UI state into wrapped text lines, inputs and action rows for each
 * section, then caches and paginates them by line capacity; NotebookRenderedPageContent draws one
 * page with live draft text. RelationshipJournalHost keeps handnote pages in keyed state, reloads
 * them through reloadPages under a generation counter, and shows a spinner, error, editor or
 * directory.
 */
package com.pelvania.mobile.handbook

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.PelvaniaApplication
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondMemoryAlbumPalette
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTypeScale
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.listenBondExpandableContainer
import com.pelvania.mobile.app.listenBondImeAwareInput
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.handbook.journal.EditScreen
import com.pelvania.mobile.handbook.journal.HandnotePageRetention
import com.pelvania.mobile.handbook.journal.JournalBackgroundType
import com.pelvania.mobile.handbook.journal.JournalNotebookStyle
import com.pelvania.mobile.handbook.journal.JournalPage
import com.pelvania.mobile.handbook.journal.JournalRecentTextStyle
import com.pelvania.mobile.handbook.journal.JournalSyncState
import com.pelvania.mobile.handbook.journal.SharedJournalRepository
import com.pelvania.mobile.handbook.journal.hasConfirmedPageMetadata
import com.pelvania.mobile.handbook.journal.hasContent
import com.pelvania.mobile.handbook.journal.isEligibleRetainedHandnotePage
import com.pelvania.mobile.handbook.journal.reconcileRetainedHandnotePage
import com.pelvania.mobile.handbook.journal.resolveActiveHandnotePage
import com.pelvania.mobile.handbook.journal.resolveDurableHandnoteDraft
import com.pelvania.mobile.handbook.journal.resolveHandnotePageAfterSave
import com.pelvania.mobile.handbook.journal.resolveLatestHandnoteEditorPage
import com.pelvania.mobile.handbook.journal.shouldAutoFocusStructuredInput
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Default typography revision for notebookPaginationLayoutRevision. It is copied into every
 * NotebookSectionPaginationKey, so a different value gives a different key for the same entries,
 * drafts and layout the next time the section cache is asked through getOrBuild.
 */
const val NOTEBOOK_TYPOGRAPHY_REVISION = 2

/**
 * Remembered on the ListenBond colors and the Material color scheme, so the palette object is
 * rebuilt only when one of them changes. Several roles take a ListenBond color in dark mode and a
 * scheme color in light mode, while margin, ink, accent and the danger roles come from the scheme
 * in both modes.
 */
@Composable
private fun rememberRelationshipHandbookPalette(): RelationshipHandbookPalette {
    // ListenBond colors supply the isDark flag that every dark/light choice below tests.
    val colors = rememberListenBondColors()
    val scheme = MaterialTheme.colorScheme
    return remember(colors, scheme) {
        // The paper and its highlight use the same fixed page-face color in both light and dark
        // modes.
        RelationshipHandbookPalette(
            paper = relationshipHandbookPageFaceColor(),
            paperHighlight = relationshipHandbookPageFaceColor(),
            paperEdge = if (colors.isDark) colors.moduleBorder else scheme.outlineVariant,
            paperUnderside = if (colors.isDark) colors.surfaceSoft else scheme.surfaceContainer,
            paperShadow = if (colors.isDark) colors.shadowLarge else colors.shadowMedium,
            spineShade = if (colors.isDark) colors.moduleBorder else scheme.outlineVariant,
            line = if (colors.isDark) {
                // In dark mode the ruled line is the module border at 58% alpha, fainter than
                // the spine shade.
                colors.moduleBorder.copy(alpha = 0.58f)
            } else {
                scheme.outlineVariant
            },
            margin = scheme.primary,
            ink = scheme.onSurface,
            mutedInk = scheme.onSurfaceVariant,
            promptInk = scheme.onSurfaceVariant.copy(
                alpha = if (colors.isDark) 0.78f else 0.82f,
            ),
            accent = scheme.primary,
            accentSoft = scheme.primaryContainer,
            dangerSoft = scheme.errorContainer,
            dangerInk = scheme.error,
            done = if (colors.isDark) colors.success else scheme.secondary,
            wishMuted = scheme.onSurfaceVariant,
        )
    }
}

/**
 * Fixed height of NotebookPaperHeader's column, which holds the title row, a small spacer and the
 * status row.
 */
internal val notebookHeaderHeight = 68.dp
internal val notebookFooterHeight = 54.dp
/**
 * Fixed height of BookTabStrip; the tab content fills it through AnimatedContent's fillMaxSize.
 */
internal val notebookTabStripHeight = 48.dp
/**
 * Width of the lead-glyph slot at the start of every text and input line; NONE still reserves it
 * as a spacer, so text in a section starts at the same x whether or not a line has a marker.
 */
internal val notebookMarkerSlot = 24.dp
internal val notebookRuleClearance = 6.dp

/**
 * Page shape shared by the notebook paper and the journal directory surface.
 */
private val notebookPageShape = ListenBondShapes.corner10
/**
 * Smaller corner shape for the clickable rows in the journal directory.
 */
private val notebookActionShape = ListenBondShapes.corner8

/**
 * Font family built from the bundled ink font resource; the entry and prompt styles use it, while
 * the meta and title styles keep the default family.
 */
private val handbookChineseInkFont = FontFamily(Font(R.font.relationship_handbook_ink))

/**
 * Base style for entry lines and input fields. Color is left Unspecified because each caller
 * copies it with a palette color, and font padding is off so the measured baseline and line bottom
 * used for baseline alignment come from the font metrics alone.
 */
internal val notebookEntryTextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = ListenBondTypeScale.font18,
    fontFamily = handbookChineseInkFont,
    lineHeight = ListenBondTypeScale.font30,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Derived by copy from the entry style, so placeholders keep the ink font but are smaller, italic
 * and have a tighter line height.
 */
internal val notebookPromptTextStyle = notebookEntryTextStyle.copy(
    fontSize = ListenBondTypeScale.font14,
    fontStyle = FontStyle.Italic,
    lineHeight = ListenBondTypeScale.font22,
)

/**
 * Style for status and completion-date lines; like the other notebook styles its color is set by
 * the caller.
 */
internal val notebookMetaTextStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = ListenBondTypeScale.font11,
    lineHeight = ListenBondTypeScale.font16,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Title style for the section name in NotebookPaperHeader; callers copy it with pageInk.
 */
private val notebookPageTitleStyle = TextStyle(
    color = Color.Unspecified,
    fontSize = ListenBondTypeScale.font18,
    fontWeight = FontWeight.SemiBold,
    lineHeight = ListenBondTypeScale.font24,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Gives each visible tab an equal share of the strip. Example: 4 tabs give 0.25; 0 tabs are
 * coerced to 1, so the result is 1f rather than a division by zero.
 */
fun relationshipHandbookTabWeight(visibleTabCount: Int): Float {
    return 1f / visibleTabCount.coerceAtLeast(1)
}

/**
 * Exhaustive when over the page keys, so adding a key to RelationshipHandbookPageKey does not
 * compile until it has a tab label here.
 */
fun relationshipHandbookTabDisplayLabel(page: RelationshipHandbookPageKey): String {
    return when (page) {
        RelationshipHandbookPageKey.MANUAL -> "关系说明书"
        RelationshipHandbookPageKey.PREFERENCES -> "偏好"
        RelationshipHandbookPageKey.WISHES -> "共同愿望"
        RelationshipHandbookPageKey.COMPLETED_WISHES -> "已完成愿望"
        RelationshipHandbookPageKey.CUSTOM -> "手记"
    }
}

/**
 * Single source of the paper color; the palette's paper and highlight, the directory page, the
 * paper surface and the screen background all call it.
 */
fun relationshipHandbookPageFaceColor(): Color = ListenBondMemoryAlbumPalette.artWhite

/**
 * Returns the uniform scale that makes a measured label fit the available box, never above 1 so
 * labels are only shrunk. All sizes are coerced to at least 1 px to avoid division by zero, and
 * the result is floored at 0.01. Example: measured 200×40 in 150×50 gives widthFit 0.75 and
 * heightFit 1.25, so the scale is 0.75.
 */
fun relationshipHandbookTabLabelFitScale(
    measuredWidthPx: Int,
    measuredHeightPx: Int,
    availableWidthPx: Int,
    availableHeightPx: Int,
): Float {
    val safeMeasuredWidth = measuredWidthPx.coerceAtLeast(1)
    val safeMeasuredHeight = measuredHeightPx.coerceAtLeast(1)
    val widthFit = availableWidthPx.coerceAtLeast(1).toFloat() / safeMeasuredWidth.toFloat()
    val heightFit = availableHeightPx.coerceAtLeast(1).toFloat() / safeMeasuredHeight.toFloat()
    return min(1f, min(widthFit, heightFit)).coerceAtLeast(0.01f)
}

/**
 * Bundles text width, line pitch, usable line slots, font scale and the typography revision into
 * the layout half of a pagination key; notebookSectionPaginationKey copies each field into the
 * section key.
 */
internal fun notebookPaginationLayoutRevision(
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

/**
 * Captures the text a section's pagination depends on: that section's draft and, when it applies,
 * the edit buffer. Example: section PREFERENCES with editingKind "PREFERENCE" and a non-null
 * editingEntryId keeps editingText; with editingKind "MANUAL" the editing text becomes null and
 * only preferenceDraftText is carried.
 */
internal fun notebookPaginationTextRevision(
    section: RelationshipHandbookPageKey,
    editingEntryId: String?,
    editingKind: String?,
    editingText: String,
    manualDraftText: String,
    preferenceDraftText: String,
    wishDraftText: String,
): NotebookPaginationTextRevision {
    // valueOf throws for a null kind (passed as an empty name) or for any name that is not a
    // RelationshipHandbookEditableKind constant; runCatching turns that into null, so no section
    // matches and the edit buffer is dropped.
    val editingSection = runCatching {
        RelationshipHandbookEditableKind.valueOf(editingKind ?: "")
    }.getOrNull()?.let { kind ->
        when (kind) {
            RelationshipHandbookEditableKind.MANUAL -> RelationshipHandbookPageKey.MANUAL
            RelationshipHandbookEditableKind.PREFERENCE -> RelationshipHandbookPageKey.PREFERENCES
            RelationshipHandbookEditableKind.WISH -> RelationshipHandbookPageKey.WISHES
        }
    }
    // Completed wishes and handnotes have no draft input in this code, so their revision always
    // carries an empty draft.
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
        draftText = activeDraft,
    )
}

/**
 * Builds the cache key for one section from its entries, draft-content flag, text revision, every
 * field of the layout revision, the prompt seed, the current account and the expanded and editing
 * ids that belong to this section.
 */
private fun notebookSectionPaginationKey(
    state: RelationshipHandbookUiState,
    section: RelationshipHandbookPageKey,
    layoutRevision: NotebookPaginationLayoutRevision,
): NotebookSectionPaginationKey {
    // Ids of this section's own entries. They scope the expanded and editing state below, so that
    // expanding or editing an entry in another section leaves this section's key unchanged.
    // Example: while manual entry "m1" is edited, the WISHES key gets null editingEntryId,
    // editingKind and cursor offset.
    val authoredIds = when (section) {
        RelationshipHandbookPageKey.MANUAL -> state.snapshot.manualEntries.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.PREFERENCES -> state.snapshot.preferenceEntries.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.WISHES -> state.snapshot.wishEntries.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.COMPLETED_WISHES -> state.completedWishes.map { it.entryId }.toSet()
        RelationshipHandbookPageKey.CUSTOM -> emptySet()
    }
    // The entry list itself goes into the key, so any change to an entry's text, order or state
    // changes the key, not only changes to ids.
    val authoredEntries = when (section) {
        RelationshipHandbookPageKey.MANUAL -> state.snapshot.manualEntries
        RelationshipHandbookPageKey.PREFERENCES -> state.snapshot.preferenceEntries
        RelationshipHandbookPageKey.WISHES -> state.snapshot.wishEntries
        RelationshipHandbookPageKey.COMPLETED_WISHES -> state.completedWishes
        RelationshipHandbookPageKey.CUSTOM -> emptyList()
    }
    // The text revision is computed with the same rules used elsewhere, so the edit buffer enters
    // this key only when the edited entry's kind maps to this section.
    val revision = notebookPaginationTextRevision(
        section = section,
        editingEntryId = state.editingEntryId,
        editingKind = state.editingKind,
        editingText = state.editingText,
        manualDraftText = state.manualDraftText,
        preferenceDraftText = state.preferenceDraftText,
        wishDraftText = state.wishDraftText,
    )
    // Only the preference section carries the prompt seed; every other section uses 0, so a new
    // seed changes only the preference key. The editing kind and cursor offset are kept only when
    // the editing id is one of this section's entries.
    return NotebookSectionPaginationKey(
        section = section,
        sectionEntries = authoredEntries,
        draftHasContent = when (section) {
            RelationshipHandbookPageKey.MANUAL -> state.manualDraftText.isNotBlank()
            RelationshipHandbookPageKey.PREFERENCES -> state.preferenceDraftText.isNotBlank()
            RelationshipHandbookPageKey.WISHES -> state.wishDraftText.isNotBlank()
            RelationshipHandbookPageKey.COMPLETED_WISHES -> false
            RelationshipHandbookPageKey.CUSTOM -> false
        },
        textRevision = revision,
        layoutWidthPx = layoutRevision.textWidthPx,
        linePitchPx = layoutRevision.linePitchPx,
        availableLineSlots = layoutRevision.availableLineSlots,
        fontScale = layoutRevision.fontScale,
        typographyRevision = layoutRevision.typographyRevision,
        promptSeed = if (section == RelationshipHandbookPageKey.PREFERENCES) {
            state.preferencePromptSeed
        } else {
            0
        },
        expandedEntryId = state.expandedEntryId.takeIf { it in authoredIds },
        editingEntryId = state.editingEntryId.takeIf { it in authoredIds },
        editingKind = state.editingKind.takeIf { state.editingEntryId in authoredIds },
        editingCursorOffset = state.editingCursorOffset.takeIf { state.editingEntryId in authoredIds },
        currentAccountId = state.snapshot.currentAccountId,
    )
}

/**
 * Builds the ViewModel store key. The account id is trimmed and a blank or null id becomes
 * "guest"; a non-blank space id is appended after a colon. Example: (" a1 ", " s9 ") gives
 * "relationship-handbook:a1:s9", and (null, null) gives "relationship-handbook:guest". The same
 * account and space always give the same string, so viewModel returns the same instance for them.
 */
fun relationshipHandbookViewModelKey(
    accountId: String?,
    relationshipSpaceId: String? = null,
): String {
    val normalizedAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: "guest"
    val normalizedSpaceId = relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
    return if (normalizedSpaceId == null) {
        "relationship-handbook:$normalizedAccountId"
    } else {
        "relationship-handbook:$normalizedAccountId:$normalizedSpaceId"
    }
}

/**
 * A trimmed, non-blank explicit id wins; otherwise the trimmed snapshot id is returned, which may
 * be empty, and the caller skips work in that case.
 */
fun resolveRelationshipJournalAccountId(
    explicitAccountId: String?,
    snapshotAccountId: String,
): String {
    return explicitAccountId?.trim()?.takeIf { it.isNotEmpty() } ?: snapshotAccountId.trim()
}

/**
 * Decides whether a journal entry request should open the directory. entryRequest is a counter:
 * zero, negative or already-handled values change nothing. Without a usable page snapshot the
 * request is left unhandled, so it is retried once the snapshot arrives. Otherwise the request is
 * marked handled whether or not it opens anything. Example: request 3, handled 2, usable snapshot,
 * no content pages gives shouldOpenDirectory false and handledEntryRequest 3.
 */
fun resolveJournalDirectoryEntryRequest(
    entryRequest: Int,
    handledEntryRequest: Int,
    hasUsablePageSnapshot: Boolean,
    hasContentPages: Boolean,
): JournalDirectoryEntryDecision {
    if (entryRequest <= 0 || entryRequest == handledEntryRequest) {
        return JournalDirectoryEntryDecision(
            shouldOpenDirectory = false,
            handledEntryRequest = handledEntryRequest,
        )
    }
    if (!hasUsablePageSnapshot) {
        return JournalDirectoryEntryDecision(
            shouldOpenDirectory = false,
            handledEntryRequest = handledEntryRequest,
        )
    }
    return JournalDirectoryEntryDecision(
        shouldOpenDirectory = hasContentPages,
        handledEntryRequest = entryRequest,
    )
}

// Keeps the relationship journal's state, starts its effects, and chooses between the
// loading, error, editor and directory views.
@Composable
internal fun RelationshipJournalHost(
    currentAccountId: String,
    relationshipSpaceId: String?,
    repository: SharedJournalRepository,
    entryRequest: Int,
    recentTextStyle: JournalRecentTextStyle,
    onRecentTextStyleChanged: (JournalRecentTextStyle) -> Unit,
    retainedPage: JournalPage?,
    retainedPageSnapshot: () -> JournalPage? = { retainedPage },
    onRetainedPageChanged: (JournalPage?) -> Unit,
    structuredSections: List<JournalBookSectionPages>,
    onBookPageCountChanged: (Int) -> Unit,
    onBoundaryCommitterChanged: ((suspend () -> Unit)?) -> Unit,
    onPreviousBookPage: () -> Unit,
    onBackGestureAvailabilityChanged: (Boolean) -> Unit,
    onBack: () -> Unit,
    backDispatcher: MobileShellBackDispatcher?,
    modifier: Modifier = Modifier,
) {
    // Whether this surface is the visible one; most callbacks below also check a live copy of it
    // and ignore input while inactive.
    val isActiveSurface = LocalMobileSurfaceActive.current
    val scope = rememberCoroutineScope()
    val palette = LocalRelationshipHandbookPalette.current
    // Every piece of journal state is remembered on account and space, so switching either one
    // starts from a fresh draft, an empty page list and the loading spinner. The first draft is a
    // lined page pending creation, placed in the given space or else the repository's current
    // draft space.
    val draftPageState = remember(currentAccountId, relationshipSpaceId) {
        mutableStateOf(
            JournalPage(
                ownerAccountId = currentAccountId,
                backgroundType = JournalBackgroundType.LINED,
                syncState = JournalSyncState.PENDING_CREATE,
                spaceId = relationshipSpaceId ?: repository.currentDraftSpaceId(),
            ),
        )
    }
    var draftPage by draftPageState
    // Handnote pages from the last successful reload; the editor, the directory and the pager use
    // only the ones with content.
    val pagesState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf<List<JournalPage>>(emptyList()) }
    var pages by pagesState
    // The page open in the editor; null means the draft is shown.
    val activePageState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf<JournalPage?>(null) }
    var activePage by activePageState
    val showDirectoryState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf(false) }
    var showDirectory by showDirectoryState
    // Set to true after the first reload finishes, whether it succeeds or fails, which ends the
    // spinner.
    val hasLoadedPagesState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf(false) }
    val hasLoadedPages by hasLoadedPagesState
    // Set only by a successful reload; an entry request waits on it before it is marked handled.
    val hasUsablePageSnapshotState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf(false) }
    val hasUsablePageSnapshot by hasUsablePageSnapshotState
    // Starts at 0, so any positive entry request is still pending when the host first appears.
    var handledEntryRequest by remember(currentAccountId, relationshipSpaceId) { mutableIntStateOf(0) }
    val loadErrorMessageState = remember(currentAccountId, relationshipSpaceId) { mutableStateOf<String?>(null) }
    val loadErrorMessage by loadErrorMessageState
    // Generation counter: each reload takes the next value, and its results are applied only if
    // the counter has not moved since.
    val reloadGenerationState = remember(currentAccountId, relationshipSpaceId) { mutableIntStateOf(0) }
    var reloadGeneration by reloadGenerationState
    // Live copy of the active flag for the callbacks and the coroutine in reloadPages, which
    // outlive the composition that created them.
    val latestSurfaceActive = rememberUpdatedState(isActiveSurface)

    // Leaving the active surface bumps the generation, so a reload still in flight finishes
    // without writing anything.
    LaunchedEffect(isActiveSurface) {
        if (!isActiveSurface) {
            reloadGeneration += 1
        }
    }

    // Reloads when the repository, account or space changes and each time the surface becomes
    // active; while inactive the effect does nothing.
    LaunchedEffect(repository, currentAccountId, relationshipSpaceId, isActiveSurface) {
        if (!isActiveSurface) return@LaunchedEffect
        reloadPages(
            latestSurfaceActive = latestSurfaceActive,
            scope = scope,
            reloadGenerationState = reloadGenerationState,
            activePageState = activePageState,
            pagesState = pagesState,
            hasLoadedPagesState = hasLoadedPagesState,
            loadErrorMessageState = loadErrorMessageState,
            repository = repository,
            currentAccountId = currentAccountId,
            retainedPageSnapshot = retainedPageSnapshot,
            onRetainedPageChanged = onRetainedPageChanged,
            draftPageState = draftPageState,
            hasUsablePageSnapshotState = hasUsablePageSnapshotState,
            relationshipSpaceId = relationshipSpaceId,
            showDirectoryState = showDirectoryState,
        )
    }

    // Re-evaluated whenever the request counter, the handled value, snapshot usability, the pages
    // or the active flag change. Writing handledEntryRequest restarts it, but the second pass then
    // finds the request already handled and changes nothing.
    LaunchedEffect(
        entryRequest,
        handledEntryRequest,
        hasUsablePageSnapshot,
        pages,
        isActiveSurface,
    ) {
        if (!isActiveSurface) return@LaunchedEffect
        val decision = resolveJournalDirectoryEntryRequest(
            entryRequest = entryRequest,
            handledEntryRequest = handledEntryRequest,
            hasUsablePageSnapshot = hasUsablePageSnapshot,
            hasContentPages = pages.any { page -> page.hasContent() },
        )
        handledEntryRequest = decision.handledEntryRequest
        if (decision.shouldOpenDirectory) {
            showDirectory = true
        }
    }

    // When the active flag changes or the host leaves composition, the back gesture is reported
    // unavailable; the SideEffect below turns it on again while the directory is open on an active
    // surface.
    DisposableEffect(isActiveSurface) {
        onDispose {
            onBackGestureAvailabilityChanged(false)
        }
    }

    // Style handed to the editor: the fixed paper color with the palette's rule and margin colors.
    val notebookStyle = JournalNotebookStyle(
        paper = relationshipHandbookPageFaceColor(),
        line = palette.line,
        margin = palette.margin,
    )
    // The editor shows the active page or else the draft, passed through
    // resolveLatestHandnoteEditorPage together with the retained snapshot. A page with no space
    // then inherits the selected space, so a blank space id is not carried into the editor when
    // one is known.
    var editingPage = resolveLatestHandnoteEditorPage(activePage ?: draftPage, retainedPageSnapshot())
    if (editingPage.spaceId.isNullOrBlank() && !relationshipSpaceId.isNullOrBlank()) {
        editingPage = editingPage.copy(spaceId = relationshipSpaceId)
    }
    // Only pages with content appear in the directory and the book; empty pages are left out.
    val persistedPages = pages.filter { page -> page.hasContent() }
    // A directory flag left set with no content pages still shows the editor, since there would be
    // no rows to list.
    val bookDirectoryOpen = showDirectory && persistedPages.isNotEmpty()
    // Runs after every composition that shows the directory on an active surface, turning the back
    // gesture on again after the DisposableEffect above turns it off.
    if (bookDirectoryOpen && isActiveSurface) {
        SideEffect {
            onBackGestureAvailabilityChanged(true)
        }
    }
    // The pager is rebuilt only when the structured sections, the content pages or the draft id
    // change. The draft id is passed as the empty-draft key and, once content pages exist, also as
    // the trailing page after them.
    val bookPager = remember(structuredSections, persistedPages, draftPage.id) {
        buildJournalBookPager(
            structuredSections = structuredSections,
            handnotePages = persistedPages.map { page ->
                JournalBookHandnotePage(pageKey = page.id, hasContent = true)
            },
            emptyHandnoteDraftPageKey = draftPage.id,
            trailingHandnoteDraftPageKey = persistedPages.takeIf { it.isNotEmpty() }?.let { draftPage.id },
        )
    }
    // Counts only the handnote pages of the combined book; the count is reported while the surface
    // is active.
    val handnoteTotalPages = bookPager.pages.count { page ->
        page.anchor.section == JournalBookSection.HANDNOTE
    }
    LaunchedEffect(handnoteTotalPages, isActiveSurface) {
        if (isActiveSurface) {
            onBookPageCountChanged(handnoteTotalPages)
        }
    }

    // Spinner until the first reload ends; later reloads keep showing the current content.
    if (!hasLoadedPages) {
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
        return
    }

    // The error view appears only when there is nothing else to show. If pages or an active page
    // survive from an earlier load, the error is ignored and the editor or directory is shown.
    if (loadErrorMessage != null && activePage == null && pages.isEmpty()) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(horizontal = ListenBondSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("手记暂时无法加载", color = palette.ink, style = MaterialTheme.typography.titleMedium)
            Text(
                text = loadErrorMessage.orEmpty(),
                modifier = Modifier.padding(top = ListenBondSpacing.xs),
                color = palette.mutedInk,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Retry calls reloadPages directly with the same states, so it bumps the generation
            // and clears the error just as the effect does.
            TextButton(
                onClick = {
                    reloadPages(
                        latestSurfaceActive = latestSurfaceActive,
                        scope = scope,
                        reloadGenerationState = reloadGenerationState,
                        activePageState = activePageState,
                        pagesState = pagesState,
                        hasLoadedPagesState = hasLoadedPagesState,
                        loadErrorMessageState = loadErrorMessageState,
                        repository = repository,
                        currentAccountId = currentAccountId,
                        retainedPageSnapshot = retainedPageSnapshot,
                        onRetainedPageChanged = onRetainedPageChanged,
                        draftPageState = draftPageState,
                        hasUsablePageSnapshotState = hasUsablePageSnapshotState,
                        relationshipSpaceId = relationshipSpaceId,
                        showDirectoryState = showDirectoryState,
                    )
                },
                modifier = Modifier.padding(top = ListenBondSpacing.sm),
            ) {
                Text("重试")
            }
        }
        return
    }

    // Editor branch; the directory branch below runs only when bookDirectoryOpen is true.
    if (!bookDirectoryOpen) {
        val targetPage = editingPage
        // Index of the edited page among the content pages; -1 when the editor shows the draft or
        // a page without content.
        val targetHandnotePageIndex = persistedPages.indexOfFirst { it.id == targetPage.id }
        val targetAnchor = JournalBookAnchor(JournalBookSection.HANDNOTE, targetPage.id)
        val targetBookPage = bookPager.pageForAnchor(targetAnchor)
        val previousAnchor = bookPager.previousFrom(targetAnchor)
        val nextAnchor = bookPager.nextFrom(targetAnchor)
        // The editor works on targetPage and reports back through the callbacks below; each
        // callback returns without changes while the surface is inactive.
        EditScreen(
            page = targetPage,
            repository = repository,
            accountId = currentAccountId,
            onBoundaryCommitterChanged = onBoundaryCommitterChanged,
            recentTextStyle = recentTextStyle,
            onRecentTextStyleChanged = onRecentTextStyleChanged,
            onBack = {
                if (latestSurfaceActive.value) {
                    onBack()
                }
            },
            onSaved = { savedPage ->
                if (latestSurfaceActive.value) {
                    // Three cases. A page with content is retained and upserted, and if it was the
                    // draft a fresh draft replaces it. A page without content but with confirmed
                    // metadata stays retained, is removed from the list, and becomes the draft
                    // itself. Any other page leaves the list, drops retention if it held it, and a
                    // new draft replaces it if it was the draft.
                    when {
                        savedPage.hasContent() -> {
                            onRetainedPageChanged(savedPage)
                            upsertPage(pagesState, savedPage)
                            if (savedPage.id == draftPage.id) {
                                draftPage = newHandnoteDraft(
                                    relationshipSpaceId,
                                    repository,
                                    currentAccountId,
                                    draftPageState,
                                    savedPage,
                                )
                            }
                        }
                        savedPage.hasConfirmedPageMetadata() -> {
                            onRetainedPageChanged(savedPage)
                            pages = pages.filterNot { it.id == savedPage.id }
                            if (savedPage.id == draftPage.id) {
                                draftPage = savedPage
                            }
                        }
                        else -> {
                            if (retainedPageSnapshot()?.id == savedPage.id) {
                                onRetainedPageChanged(null)
                            }
                            pages = pages.filterNot { it.id == savedPage.id }
                            if (savedPage.id == draftPage.id) {
                                draftPage = newHandnoteDraft(
                                    relationshipSpaceId,
                                    repository,
                                    currentAccountId,
                                    draftPageState,
                                    savedPage,
                                )
                            }
                        }
                    }
                    // The page to show after saving is chosen from the already-updated page list
                    // and draft, and the directory closes.
                    activePage = resolveHandnotePageAfterSave(
                        savedPage = savedPage,
                        currentPageId = targetPage.id,
                        storedPages = pages,
                        draftPage = draftPage,
                    )
                    showDirectory = false
                }
            },
            onTransientPageChanged = { page ->
                onRetainedPageChanged(
                    when {
                        page.hasContent() -> page
                        !page.remotePageId.isNullOrBlank() || page.hasConfirmedPageMetadata() -> page
                        else -> null
                    },
                )
            },
            onDeleted = { removedPageId ->
                if (latestSurfaceActive.value) {
                    // Navigation is worked out from persistedPages as captured at composition,
                    // which still contains the deleted page, so the helper can find its
                    // neighbours.
                    val deletedNavigation = resolveJournalHandnoteDeleteNavigation(
                        pages = persistedPages.map { page ->
                            JournalBookHandnotePage(pageKey = page.id, hasContent = true)
                        },
                        deletedPageKey = removedPageId,
                    )
                    // If the retained page is the one deleted, a new draft replaces the current
                    // one and retention is cleared, so the deleted text is not restored later.
                    if (retainedPageSnapshot()?.id == removedPageId) {
                        val replacement = newHandnoteDraft(
                            relationshipSpaceId,
                            repository,
                            currentAccountId,
                            draftPageState,
                        )
                        draftPage = replacement
                        onRetainedPageChanged(null)
                    }
                    pages = pages.filterNot { page -> page.id == removedPageId }
                    val remainingPages = pages.filter { page -> page.hasContent() }
                    // Previous-page and first-page destinations open the target page, or the first
                    // remaining content page when the target is gone; an empty-draft destination
                    // shows the draft; any other destination leaves the active page as it is.
                    when (deletedNavigation.destination) {
                        JournalHandnoteDeleteDestination.PREVIOUS_PAGE,
                        JournalHandnoteDeleteDestination.FIRST_PAGE,
                        -> {
                            activePage = remainingPages
                                .firstOrNull { page -> page.id == deletedNavigation.targetPageKey }
                                ?: remainingPages.firstOrNull()
                            showDirectory = false
                        }
                        JournalHandnoteDeleteDestination.EMPTY_DRAFT -> {
                            activePage = null
                            showDirectory = false
                        }
                        else -> Unit
                    }
                }
            },
            onHasActiveEditorChanged = onBackGestureAvailabilityChanged,
            backDispatcher = backDispatcher,
            bookGlobalPageNumber = targetBookPage?.globalPageNumber ?: bookPager.pages.size,
            bookTotalPages = bookPager.pages.size,
            hasPreviousBookPage = previousAnchor is JournalBookStep.Navigate,
            hasNextBookPage = nextAnchor is JournalBookStep.Navigate,
            onPreviousBookPage = {
                if (latestSurfaceActive.value) {
                    // Previous: from a later content page, go one page back; from the first
                    // content page, open the directory; from the draft with content pages, go to
                    // the last one; with no content pages, leave the handnotes. Example: pages [A,
                    // B, C] — on the draft this opens C, on A it opens the directory.
                    when {
                        targetHandnotePageIndex > 0 -> {
                            onRetainedPageChanged(null)
                            activePage = persistedPages[targetHandnotePageIndex - 1]
                        }
                        persistedPages.isNotEmpty() -> {
                            if (targetHandnotePageIndex == 0) {
                                showDirectory = true
                            } else {
                                onRetainedPageChanged(null)
                                activePage = persistedPages.last()
                            }
                        }
                        else -> onPreviousBookPage()
                    }
                }
            },
            onNextBookPage = { currentPage ->
                if (latestSurfaceActive.value) {
                    // Upserting first puts the editor's current version into the list, so the
                    // index lookup sees it. A page that is not the last content page moves to the
                    // next one; otherwise a fresh draft is created and opened. Example: with [A,
                    // B], next on A opens B and next on B opens a new draft.
                    upsertPage(pagesState, currentPage)
                    val contentPages = pages.filter { page -> page.hasContent() }
                    val currentIndex = contentPages.indexOfFirst { it.id == currentPage.id }
                    if (currentIndex >= 0 && currentIndex < contentPages.lastIndex) {
                        onRetainedPageChanged(null)
                        activePage = contentPages[currentIndex + 1]
                    } else {
                        val nextDraft = newHandnoteDraft(
                            relationshipSpaceId,
                            repository,
                            currentAccountId,
                            draftPageState,
                            currentPage,
                        )
                        draftPage = nextDraft
                        onRetainedPageChanged(null)
                        activePage = nextDraft
                    }
                }
            },
            nativeBackGestureReady = true,
            notebookStyle = notebookStyle,
            modifier = modifier,
        )
        return
    }

    // The directory's fixed anchor key; the page number falls back to 1 when the pager has no such
    // page.
    val directoryAnchor = JournalBookAnchor(JournalBookSection.HANDNOTE, "handnote:directory")
    val directoryBookPage = bookPager.pageForAnchor(directoryAnchor)
    JournalDirectoryPage(
        pages = persistedPages,
        pageIndex = directoryBookPage?.globalPageNumber ?: 1,
        totalPages = bookPager.pages.size,
        canGoPrevious = bookPager.previousFrom(directoryAnchor) is JournalBookStep.Navigate,
        onPreviousPage = {
            if (latestSurfaceActive.value) {
                onPreviousBookPage()
            }
        },
        onOpenPage = { page ->
            if (latestSurfaceActive.value) {
                // Retention is cleared unless the opened page is the retained one, so its unsaved
                // version is kept when it is reopened.
                if (retainedPageSnapshot()?.id != page.id) {
                    onRetainedPageChanged(null)
                }
                activePage = page
                showDirectory = false
            }
        },
        onNextPage = {
            if (latestSurfaceActive.value) {
                // Next from the directory opens the first content page; the directory is only open
                // when there is at least one.
                activePage = persistedPages.firstOrNull()
                showDirectory = false
            }
        },
        modifier = modifier,
    )
}

/**
 * Read helper for the draft page state; newHandnoteDraft uses it as one space-id fallback.
 */
private fun readPage(state: MutableState<JournalPage>): JournalPage = state.value

/**
 * Read and write helpers for the page list; upsertPage goes through them.
 */
private fun readPages(state: MutableState<List<JournalPage>>): List<JournalPage> = state.value

private fun writePages(state: MutableState<List<JournalPage>>, value: List<JournalPage>) {
    state.value = value
}

private fun readCurrentPage(state: MutableState<JournalPage>): JournalPage = state.value

private fun readFlagOne(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagOne(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagTwo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagThree(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}


private fun readCounter(state: MutableIntState): Int = state.intValue

private fun readText(state: MutableState<String>): String = state.value

private fun readCounterTwo(state: MutableIntState): Int = state.intValue

// The space id falls back from the edited page to the selected space, the current page,
// and finally the repository's draft space.
private fun newHandnoteDraft(
    selectedSpaceId: String?,
    repository: SharedJournalRepository,
    accountId: String?,
    currentPage: MutableState<JournalPage>,
    editing: JournalPage? = null,
): JournalPage = JournalPage(
    spaceId = editing?.spaceId ?: selectedSpaceId ?: readPage(currentPage).spaceId ?: repository.currentDraftSpaceId(),
    ownerAccountId = accountId.orEmpty(),
    backgroundType = JournalBackgroundType.LINED,
    syncState = JournalSyncState.PENDING_CREATE,
)

/**
 * Replaces the page with the same id in place, keeping its position, or appends it when no page
 * has that id. Example: [A, B] with B′ gives [A, B′], and with C gives [A, B, C].
 */
private fun upsertPage(state: androidx.compose.runtime.MutableState<List<JournalPage>>, page: JournalPage) {
    val current = readPages(state)
    writePages(
        state,
        when {
            current.isEmpty() -> current + page
            current.none { it.id == page.id } -> current + page
            else -> current.map { if (it.id == page.id) page else it }
        },
    )
}

// Reload routine of the relationship journal host: it syncs pending pages, then reconciles
// the draft and active handnote pages with the fetched snapshot.
private fun reloadPages(
  latestSurfaceActive: State<Boolean>,
  scope: CoroutineScope,
  reloadGenerationState: MutableIntState,
  activePageState: MutableState<JournalPage?>,
  pagesState: MutableState<List<JournalPage>>,
  hasLoadedPagesState: MutableState<Boolean>,
  loadErrorMessageState: MutableState<String?>,
  repository: SharedJournalRepository,
  currentAccountId: String,
  retainedPageSnapshot: () -> JournalPage?,
  onRetainedPageChanged: (JournalPage?) -> Unit,
  draftPageState: MutableState<JournalPage>,
  hasUsablePageSnapshotState: MutableState<Boolean>,
  relationshipSpaceId: String?,
  showDirectoryState: MutableState<Boolean>,
) {
  // Delegates over the host's states, so every write here lands in the same state objects the host
  // composes from.
  var reloadGeneration by reloadGenerationState
  var activePage by activePageState
  var pages by pagesState
  var hasLoadedPages by hasLoadedPagesState
  var loadErrorMessage by loadErrorMessageState
  var draftPage by draftPageState
  var hasUsablePageSnapshot by hasUsablePageSnapshotState
  var showDirectory by showDirectoryState

  // No reload while the surface is inactive, also for the retry button.
  if (!latestSurfaceActive.value) return
  // This call takes the next generation; any earlier reload still running then fails the
  // generation check and drops its result.
  val requestGeneration = reloadGeneration + 1
  reloadGeneration = requestGeneration
  // The spinner is shown again only when there is nothing on screen; otherwise the current pages
  // stay visible during the reload.
  if (activePage == null && pages.isEmpty()) {
    hasLoadedPages = false
  }
  loadErrorMessage = null
  // Runs in the host's coroutine scope, so leaving composition cancels the reload.
  scope.launch {
    runCatching {
      // Order matters: the draft space is resolved, a first snapshot provides remote ids that go
      // to syncPendingPages only when they are authoritative (else null), and the snapshot is
      // loaded again after the sync so it reflects the pushed pages.
      val resolvedSpaceId = repository.resolveDraftSpaceId()
      val repositorySnapshot = repository.loadSnapshot()
      val syncRemotePageIds = repositorySnapshot.remotePageIds
        .takeIf { repositorySnapshot.remotePageIdsAreAuthoritative }
      repository.syncPendingPages(
        currentAccountId = currentAccountId,
        authoritativeRemotePageIds = syncRemotePageIds,
      )
      val accountSnapshot = repository.loadSnapshot()
      resolvedSpaceId to accountSnapshot
    }.onSuccess { (resolvedSpaceId, accountSnapshot) ->
      // Results of a superseded reload are dropped.
      if (latestSurfaceActive.value && requestGeneration == reloadGeneration) {
        val retainedPage = retainedPageSnapshot()
        // With a resolved space, the draft and any copy of it in the active page or page list get
        // that space if theirs is blank; other pages keep theirs.
        if (!resolvedSpaceId.isNullOrBlank()) {
          val repairedDraftId = draftPage.id
          draftPage = draftPage.copy(spaceId = resolvedSpaceId)
          activePage = activePage?.let { page ->
            if (page.id == repairedDraftId && page.spaceId.isNullOrBlank()) {
              page.copy(spaceId = resolvedSpaceId)
            } else {
              page
            }
          } ?: activePage
          pages = pages.map { page ->
            if (page.id == repairedDraftId && page.spaceId.isNullOrBlank()) {
              page.copy(spaceId = resolvedSpaceId)
            } else {
              page
            }
          }
        }
        // Both flags are set before the draft and page reconciliation, in the same pass, so the
        // spinner ends and pending entry requests can be handled.
        hasLoadedPages = true
        hasUsablePageSnapshot = true
        // If the stored pages hold a durable draft for this account and space, it replaces the
        // in-memory draft.
        resolveDurableHandnoteDraft(
          pages = accountSnapshot.pages,
          currentDraftId = draftPage.id,
          currentAccountId = currentAccountId,
          currentSpaceId = resolvedSpaceId,
        )?.let { durableDraft -> draftPage = durableDraft }
        // The retained page is considered only if it is eligible for this account and has content;
        // otherwise reconciliation runs with null.
        val accountRetainedPage = retainedPage
          ?.takeIf { it.isEligibleRetainedHandnotePage(currentAccountId) }
          ?.takeIf { it.hasContent() }
        // Reconciliation gets the remote ids, their authority flag, the account, the space and the
        // current time, and returns the page to replay plus a remote-deletion flag.
        val reconciliation = reconcileRetainedHandnotePage(
          page = accountRetainedPage,
          remotePageIds = accountSnapshot.remotePageIds,
          remotePageIdsAreAuthoritative = accountSnapshot.remotePageIdsAreAuthoritative,
          currentAccountId = currentAccountId,
          currentSpaceId = resolvedSpaceId,
          now = System.currentTimeMillis(),
        )
        val replayPage = reconciliation.page

        // A replay page with a new id and content is written to local storage at once, so it
        // survives even if this screen goes away before its next save.
        if (
          replayPage != null &&
          replayPage.id != accountRetainedPage?.id &&
          replayPage.hasContent()
        ) {
          repository.persistLocalDraftNow(replayPage, currentAccountId)
        }
        // The retained page is replaced by the replay page only after a remote deletion, and only
        // if the retained page passed the filters above; an ineligible retained page is left
        // alone.
        if (
          latestSurfaceActive.value &&
          reconciliation.remoteDeletionDetected &&
          retainedPage?.id == accountRetainedPage?.id
        ) {
          onRetainedPageChanged(replayPage)
        }

        // When the retained page was deleted remotely, its old copies are replaced by the replay page.
        val retainedRemotePageId = accountRetainedPage?.remotePageId?.trim().orEmpty()
        // Content pages from the snapshot, with the deleted retained page removed by id or remote
        // id when a remote deletion was found, plus the replay page. distinctBy keeps the first
        // page with each id, so a snapshot page wins over a replay page with the same id.
        val preservedPages = accountSnapshot.pages
          .filter { pageItem -> pageItem.hasContent() }
          .filterNot { pageItem ->
            reconciliation.remoteDeletionDetected &&
              (
                pageItem.id == accountRetainedPage?.id ||
                  pageItem.remotePageId?.trim() == retainedRemotePageId
                )
          }
          .plus(listOfNotNull(replayPage?.takeIf(JournalPage::hasContent)))
          .distinctBy { pageItem -> pageItem.id }
        pages = preservedPages

        // The current draft already has stored content, so a fresh draft takes its place.
        if (accountSnapshot.pages.any { page -> page.id == draftPage.id && page.hasContent() }) {
          // The fresh draft takes its space from that stored page first, through
          // newHandnoteDraft's fallback order.
          val page = accountSnapshot.pages.first { page -> page.id == draftPage.id }
          draftPage = newHandnoteDraft(
            relationshipSpaceId,
            repository,
            currentAccountId,
            draftPageState,
            page,
          )
        }
        // The directory stays open only while content pages remain.
        showDirectory = showDirectory && pages.isNotEmpty()
        // The active page is chosen from the previous active id, the replay page, the new page
        // list and the draft.
        activePage = resolveActiveHandnotePage(
          currentPageId = activePage?.id,
          retainedPage = replayPage,
          storedPages = pages,
          draftPage = draftPage,
        )
      }
    }.onFailure { failure ->
      if (failure is CancellationException) throw failure
      // Cancellation is rethrown above, so a cancelled reload is never shown as an error. Any
      // other failure of the current reload ends the spinner and sets a message, with a fixed
      // fallback text handed to releaseUiFailureMessage.
      if (latestSurfaceActive.value && requestGeneration == reloadGeneration) {
        hasLoadedPages = true
        loadErrorMessage = releaseUiFailureMessage(failure, "手记暂时无法加载，请检查网络后重试。")
      }
    }
  }
}


// Notebook-styled journal directory: a title, a page count, a scrollable list of
// journal entries and a previous/next page bar.
@Composable
private fun JournalDirectoryPage(
    pages: List<JournalPage>,
    pageIndex: Int,
    totalPages: Int,
    canGoPrevious: Boolean,
    onPreviousPage: () -> Unit,
    onOpenPage: (JournalPage) -> Unit,
    onNextPage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Reads the palette from the composition local, so it must run inside the handbook palette
    // provider.
    val palette = LocalRelationshipHandbookPalette.current
    Surface(
        modifier = modifier.fillMaxSize(),
        shape = notebookPageShape,
        color = relationshipHandbookPageFaceColor(),
        shadowElevation = ListenBondElevation.level2,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl3),
        ) {
            Text(
                text = "手记目录",
                color = palette.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Counts only the pages passed in, which the host limits to pages with content.
            Text(
                text = "共 ${pages.size} 页",
                modifier = Modifier.padding(top = ListenBondSpacing.xs),
                color = palette.mutedInk,
                style = MaterialTheme.typography.bodySmall,
            )

            // The list takes the space left between the header and the pager bar and scrolls on
            // its own.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(top = ListenBondSpacing.xl2),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            ) {
                // Each row opens its page; the zero-based index is passed on for the row content
                // to show.
                pages.forEachIndexed { index, page ->
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenPage(page) },
                        shape = notebookActionShape,
                        color = relationshipHandbookPageFaceColor(),
                        border = BorderStroke(ListenBondStroke.hairline, palette.paperEdge),
                    ) {
                        JournalDirectoryRowContent(
                            index = index,
                            palette = palette,
                            directoryEntry = page,
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ListenBondSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Previous is enabled only when the pager has a page before the directory.
                IconButton(onClick = onPreviousPage, enabled = canGoPrevious) {
                    `lambda-2`()
                }
                // Shows the directory's global book page number against the total, not a
                // handnote-only count.
                Text(
                    text = "${pageIndex} / ${totalPages}",
                    modifier = Modifier.weight(1f),
                    color = palette.mutedInk,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Next is always enabled; the host opens the first content page.
                Button(onClick = onNextPage) {
                    `lambda-3`()
                }
            }
        }
    }
}


// Lays out the journal page tabs inside a box that measures its constraints.
@Composable
internal fun BookTabStrip(
    visiblePages: List<RelationshipHandbookPageKey>,
    selectedPage: RelationshipHandbookPageKey,
    onSelectPage: (RelationshipHandbookPageKey) -> Unit,
) {
    // Measures tab labels with its own text measurer, and passes it with the density, palette and
    // selection into the content for each set of pages.
    val palette = LocalRelationshipHandbookPalette.current
    val density = LocalDensity.current
    val tabTextMeasurer = rememberTextMeasurer()
    val motionProfile = rememberListenBondMotionProfile()
    val tabSurface = ListenBondMemoryAlbumPalette.artWhite
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(notebookTabStripHeight)
            .background(tabSurface),
    ) {
        // The cross-fade runs when the list of visible pages changes; a new selection alone
        // recomposes the current content without a transition. The fade-in uses the page duration
        // and the fade-out the fade duration.
        AnimatedContent(
            targetState = visiblePages,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(animationSpec = tween(motionProfile.pageDurationMs)) togetherWith
                    fadeOut(animationSpec = tween(motionProfile.fadeDurationMs))
            },
            label = "journal-tabs",
        ) { pages ->
            BookTabStripPageContent(
                selectedPage = selectedPage,
                tabSurface = tabSurface,
                onSelectPage = onSelectPage,
                palette = palette,
                density = density,
                tabTextMeasurer = tabTextMeasurer,
            ).invoke(this, pages)
        }
    }
}

// Notebook paper header: the page title, the page counter and the status or
// error row with its retry button.
@Composable
private fun NotebookPaperHeader(
    page: RelationshipHandbookPageKey,
    pageIndex: Int,
    totalPages: Int,
    loading: Boolean,
    saving: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit = {}
) {
    // Header for a structured section page: title and counter in the first row, then status or
    // error in the second.
    val palette = LocalRelationshipHandbookPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(notebookHeaderHeight),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = page.label,
                modifier = Modifier.weight(1f),
                style = notebookPageTitleStyle.copy(color = pageInk(palette))
            )
            Text(
                text = "$pageIndex / $totalPages",
                color = palette.mutedInk,
                style = notebookMetaTextStyle
            )
        }
        Spacer(modifier = Modifier.height(ListenBondSpacing.sm))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A small spinner shows while loading or saving.
            if (loading || saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = palette.accent,
                    strokeWidth = 2.dp
                )
            }
            // Priority: an error message wins over saving, which wins over loading; with none of
            // them the message is empty and no text is drawn.
            val message = when {
                errorMessage != null -> errorMessage
                saving -> "正在把这一页写进去..."
                loading -> "正在翻到这一页..."
                else -> ""
            }
            if (message.isNotBlank()) {
                Text(
                    text = message,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (errorMessage != null) palette.dangerInk else palette.mutedInk,
                    overflow = TextOverflow.Clip,
                    maxLines = 3,
                    style = notebookMetaTextStyle
                )
            }
            // Retry is offered only with an error and calls the caller's onRetry, which defaults
            // to doing nothing.
            if (errorMessage != null) {
                TextButton(onClick = onRetry) {
                    Text("重试")
                }
            }
        }
    }
}


/**
 * Footer with a previous button, the centered counter and a next button; the weighted counter
 * pushes the buttons to the edges.
 */
@Composable
internal fun NotebookPagerFooter(
    pageIndex: Int,
    totalPages: Int,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NotebookCornerButton(
            icon = Icons.Rounded.ChevronLeft,
            contentDescription = "上一页",
            enabled = canGoPrevious,
            onClick = onPrevious,
        )
        Text(
            "$pageIndex / $totalPages",
            modifier = Modifier.weight(1f),
            color = palette.mutedInk,
            textAlign = TextAlign.Center,
            style = notebookMetaTextStyle,
        )
        NotebookCornerButton(
            icon = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = "下一页",
            enabled = canGoNext,
            onClick = onNext,
        )
    }
}

/**
 * Icon-only pager button drawn at 30dp; when disabled it ignores clicks and tints the icon with
 * muted ink at 52% alpha.
 */
@Composable
private fun NotebookCornerButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(30.dp)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) palette.ink else palette.mutedInk.copy(alpha = 0.52f),
        )
    }
}

// Builds the paginated notebook pages for each visible section, using the cache and the section builders.
internal fun buildNotebookPages(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
    textWidthPx: Int,
    onToggleExpanded: (String) -> Unit,
    onStartManualEdit: (String, Int) -> Unit,
    onDeleteManualEntry: (String) -> Unit,
    onMoveManualEntry: (String, Int) -> Unit,
    onStartPreferenceEdit: (String, Int) -> Unit,
    onDeletePreferenceEntry: (String) -> Unit,
    onMovePreferenceEntry: (String, Int) -> Unit,
    onStartWishEdit: (String, Int) -> Unit,
    onMoveWish: (String, Int) -> Unit,
    onApproveWish: (String) -> Unit,
    onDeletePendingWish: (String) -> Unit,
    onRequestWishCompletion: (String) -> Unit,
    onConfirmWishCompletion: (String) -> Unit,
    onCancelWishCompletion: (String) -> Unit,
    onRequestWishDeletion: (String) -> Unit,
    onWithdrawWishDeletion: (String) -> Unit,
    onConfirmWishDeletion: (String) -> Unit,
    onCancelWishDeletion: (String) -> Unit,
    onManualDraftChanged: (String) -> Unit,
    onSubmitManualDraft: () -> Unit,
    onPreferenceDraftChanged: (String) -> Unit,
    onSubmitPreferenceDraft: () -> Unit,
    onWishDraftChanged: (String) -> Unit,
    onSubmitWishDraft: () -> Unit,
    onEditingChanged: (String) -> Unit,
    onSubmitEditing: () -> Unit,
    onCancelEditing: () -> Unit,
    lineCapacity: Int,
    paginationLayoutRevision: NotebookPaginationLayoutRevision,
    sectionPaginationCache: NotebookSectionPaginationCache,
): List<NotebookRenderedPage> {
    // Handnotes are not paginated here, so CUSTOM is always removed from the visible sections.
    val visibleSections = handbookVisiblePages(state.snapshot)
        .filterNot { it == RelationshipHandbookPageKey.CUSTOM }
    // Each section asks the cache with its own key and hands over a builder that makes the items
    // and paginates them; the pages of all sections are joined in section order.
    val rendered = visibleSections.flatMap { section ->
        sectionPaginationCache.getOrBuild(
            section = section,
            key = notebookSectionPaginationKey(state, section, paginationLayoutRevision),
        ) {
            val items = when (section) {
                RelationshipHandbookPageKey.MANUAL -> buildManualSectionItems(
                    state,
                    textMeasurer,
                    textWidthPx,
                    onToggleExpanded,
                    onStartManualEdit,
                    onDeleteManualEntry,
                    onMoveManualEntry,
                    onManualDraftChanged,
                    onSubmitManualDraft,
                    onEditingChanged,
                    onSubmitEditing,
                    onCancelEditing,
                )

                RelationshipHandbookPageKey.PREFERENCES -> buildPreferenceSectionItems(
                    state,
                    textMeasurer,
                    textWidthPx,
                    onToggleExpanded,
                    onStartPreferenceEdit,
                    onDeletePreferenceEntry,
                    onMovePreferenceEntry,
                    onPreferenceDraftChanged,
                    onSubmitPreferenceDraft,
                    onEditingChanged,
                    onSubmitEditing,
                    onCancelEditing,
                )

                RelationshipHandbookPageKey.WISHES -> buildWishSectionItems(
                    state,
                    textMeasurer,
                    textWidthPx,
                    onToggleExpanded,
                    onStartWishEdit,
                    onMoveWish,
                    onApproveWish,
                    onDeletePendingWish,
                    onRequestWishCompletion,
                    onConfirmWishCompletion,
                    onCancelWishCompletion,
                    onRequestWishDeletion,
                    onWithdrawWishDeletion,
                    onConfirmWishDeletion,
                    onCancelWishDeletion,
                    onWishDraftChanged,
                    onSubmitWishDraft,
                    onEditingChanged,
                    onSubmitEditing,
                    onCancelEditing,
                )

                RelationshipHandbookPageKey.COMPLETED_WISHES -> buildCompletedWishSectionItems(
                    state,
                    textMeasurer,
                    textWidthPx,
                )

                RelationshipHandbookPageKey.CUSTOM -> emptyList()
            }
            // Every section is split with the same line capacity.
            paginateNotebookItems(section, items, lineCapacity)
        }
    }
    // When no section gives a page, one empty page for the current page key is returned, so
    // callers always get at least one page.
    return if (rendered.isEmpty()) {
        listOf(NotebookRenderedPage(state.currentPage, emptyList()))
    } else {
        rendered
    }
}

// Builds the list of page items for the preference section: each saved
// preference entry, the inline editor when an entry is being edited, the expanded
// actions for an entry, and the draft input at the end.
private fun buildPreferenceSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: androidx.compose.ui.text.TextMeasurer,
    textWidthPx: Int,
    onToggleExpanded: (String) -> Unit,
    onStartEdit: (String, Int) -> Unit,
    onDeleteEntry: (String) -> Unit,
    onMoveEntry: (String, Int) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSubmitDraft: () -> Unit,
    onEditingChanged: (String) -> Unit,
    onSubmitEditing: () -> Unit,
    onCancelEditing: () -> Unit,
): List<NotebookPageItem> = buildList {
    // Entry index drives the move buttons: up is disabled on the first entry and down on the last.
    val preferenceEntries = state.snapshot.preferenceEntries
    preferenceEntries.forEachIndexed { index, entry ->
        if (state.editingEntryId == entry.entryId) {
            // The entry being edited is replaced by an input seeded with the edit buffer and
            // cursor offset, autofocused, anchored to the entry's display identity, and sized by
            // measuring the buffer.
            add(buildInputItem(
                value = state.editingText,
                identity = "preference-edit:${entry.entryId}",
                initialCursorOffset = state.editingCursorOffset,
                autoFocus = shouldAutoFocusStructuredInput(true),
                anchorIdentity = "preference:${entry.entryId}",
                lineSlots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                onValueChange = onEditingChanged,
                onSubmit = onSubmitEditing,
                onCancel = onCancelEditing,
            ))
            // Done appears only when the trimmed edit text is not blank; cancel, move up, move
            // down and the danger-toned delete always follow.
            add(NotebookActionRowItem(buildList {
                if (state.editingText.trim().isNotBlank()) add(NotebookAction("完成", onSubmitEditing))
                add(NotebookAction("取消", onCancelEditing, primary = false))
                add(NotebookAction("上移", { onMoveEntry(entry.entryId, -1) }, enabled = index > 0, primary = false))
                add(NotebookAction("下移", { onMoveEntry(entry.entryId, 1) }, enabled = index < preferenceEntries.lastIndex, primary = false))
                add(NotebookAction("删除", { onDeleteEntry(entry.entryId) }, tone = NotebookActionTone.DANGER))
            }))
        } else {
            // Display lines: the owner's own entry starts editing at the tapped character offset,
            // while a partner's entry toggles expansion instead.
            appendWrappedTextItems(
                target = this,
                text = entry.text,
                style = notebookEntryTextStyle,
                kind = NotebookLineKind.ENTRY,
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onClick = { offset: Int ->
                    if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                        onStartEdit(entry.entryId, offset)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                interaction = if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                identity = "preference:${entry.entryId}",
            )
            // The move and delete row shows only for the owner's expanded entry, so expanding a
            // partner's entry adds no actions.
            if (state.expandedEntryId == entry.entryId && entry.ownerAccountId == state.snapshot.currentAccountId) {
                add(NotebookActionRowItem(buildList {
                    add(NotebookAction("上移", { onMoveEntry(entry.entryId, -1) }, enabled = index > 0, primary = false))
                    add(NotebookAction("下移", { onMoveEntry(entry.entryId, 1) }, enabled = index < preferenceEntries.lastIndex, primary = false))
                    add(NotebookAction("删除", { onDeleteEntry(entry.entryId) }, tone = NotebookActionTone.DANGER))
                }))
            }
        }
    }
    // Draft input at the end of the section, with the ViewModel's preference prompt as
    // placeholder; while the draft is blank its height comes from the prompt.
    add(buildInputItem(
        value = state.preferenceDraftText,
        placeholder = state.preferencePrompt,
        identity = "preference-draft",
        lineSlots = lineSlotsForInput(state.preferenceDraftText, state.preferencePrompt, textMeasurer, textWidthPx),
        onValueChange = onDraftChanged,
        onSubmit = onSubmitDraft,
    ))
    // Done for the draft appears only once the draft has non-blank text.
    if (state.preferenceDraftText.isNotBlank()) {
        add(NotebookActionRowItem(listOf(NotebookAction("完成", onSubmitDraft))))
    }
}

// Builds the list items for the wish section; the notebook text styles below are used by those items.
private fun buildWishSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
    textWidthPx: Int,
    onToggleExpanded: (String) -> Unit,
    onStartEdit: (String, Int) -> Unit,
    onMoveWish: (String, Int) -> Unit,
    onApproveWish: (String) -> Unit,
    onDeletePendingWish: (String) -> Unit,
    onRequestCompletion: (String) -> Unit,
    onConfirmCompletion: (String) -> Unit,
    onCancelCompletion: (String) -> Unit,
    onRequestDeletion: (String) -> Unit,
    onWithdrawDeletion: (String) -> Unit,
    onConfirmDeletion: (String) -> Unit,
    onCancelDeletion: (String) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSubmitDraft: () -> Unit,
    onEditingChanged: (String) -> Unit,
    onSubmitEditing: () -> Unit,
    onCancelEditing: () -> Unit
): List<NotebookPageItem> = buildList {
    // Wishes come from state.visibleWishes, not from the snapshot's wish entries.
    val currentAccountId = state.snapshot.currentAccountId
    state.visibleWishes.forEach { entry ->
        val samePart = state.visibleWishes.filter { it.state == entry.state }
        val localIndex = samePart.indexOfFirst { it.entryId == entry.entryId }
        val owner = entry.ownerAccountId == currentAccountId
        // Whether this wish waits on the partner's approval for the current account; it picks both
        // the actions and the status text.
        val awaitingPartner = entry.awaitingPartnerApproval(currentAccountId)
        val rowActions = when (entry.state) {
            // Pending approval: a wish waiting on the partner offers move buttons, enabled only
            // for its owner, and withdrawal; a wish this account can approve offers approval;
            // otherwise nothing.
            RelationshipHandbookWishState.PENDING_APPROVAL -> when {
                awaitingPartner -> listOf(
                    NotebookAction("上移", { onMoveWish(entry.entryId, -1) }, enabled = owner && localIndex > 0, primary = false),
                    NotebookAction("下移", { onMoveWish(entry.entryId, 1) }, enabled = owner && localIndex < samePart.lastIndex, primary = false),
                    NotebookAction("撤回愿望", { onDeletePendingWish(entry.entryId) }, tone = NotebookActionTone.DANGER)
                )
                entry.canApprove(currentAccountId) -> listOf(
                    NotebookAction("同意", { onApproveWish(entry.entryId) })
                )
                else -> emptyList()
            }
            // Active: the owner also gets move buttons; completion and deletion requests are
            // offered to either account.
            RelationshipHandbookWishState.ACTIVE -> buildList {
                if (entry.ownerAccountId == currentAccountId) {
                    add(NotebookAction("上移", { onMoveWish(entry.entryId, -1) }, enabled = localIndex > 0, primary = false))
                    add(NotebookAction("下移", { onMoveWish(entry.entryId, 1) }, enabled = localIndex < samePart.lastIndex, primary = false))
                }
                add(NotebookAction("愿望达成", { onRequestCompletion(entry.entryId) }))
                add(NotebookAction("删除", { onRequestDeletion(entry.entryId) }, tone = NotebookActionTone.DANGER))
            }
            // Pending completion: only an account allowed to respond gets confirm and cancel.
            RelationshipHandbookWishState.PENDING_COMPLETION -> when {
                WishStateMachine.canRespondToPendingRequest(entry, currentAccountId) -> listOf(
                    NotebookAction("确认达成", { onConfirmCompletion(entry.entryId) }),
                    NotebookAction("取消", { onCancelCompletion(entry.entryId) }, primary = false)
                )
                else -> emptyList()
            }
            // Pending deletion: the requester, compared after trimming, can withdraw; an account
            // allowed to respond can confirm or cancel.
            RelationshipHandbookWishState.PENDING_DELETION -> when {
                entry.requestedByAccountId?.trim() == currentAccountId.trim() -> listOf(
                    NotebookAction("撤回删除", { onWithdrawDeletion(entry.entryId) }, primary = false)
                )
                WishStateMachine.canRespondToPendingRequest(entry, currentAccountId) -> listOf(
                    NotebookAction("确认删除", { onConfirmDeletion(entry.entryId) }, tone = NotebookActionTone.DANGER),
                    NotebookAction("取消", { onCancelDeletion(entry.entryId) }, primary = false)
                )
                else -> emptyList()
            }
            RelationshipHandbookWishState.COMPLETED -> emptyList()
        }

        // When editing, done and cancel come first and any row action with the same label is
        // dropped to avoid duplicates. Example: a pending-deletion wish keeps its confirm action
        // but loses its own cancel.
        if (state.editingEntryId == entry.entryId) {
            add(
                buildInputItem(
                    value = state.editingText,
                    identity = "wish-edit:${entry.entryId}",
                    initialCursorOffset = state.editingCursorOffset,
                    autoFocus = shouldAutoFocusStructuredInput(true),
                    anchorIdentity = "wish:${entry.entryId}",
                    lineSlots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                    leadGlyph = NotebookLeadGlyph.Wish(entry.state),
                    onValueChange = onEditingChanged,
                    onSubmit = onSubmitEditing,
                    onCancel = onCancelEditing
                )
            )
            add(
                NotebookActionRowItem(
                    actions = buildList {
                        if (state.editingText.trim().isNotBlank()) {
                            add(NotebookAction("完成", onSubmitEditing))
                        }
                        add(NotebookAction("取消", onCancelEditing, primary = false))
                        rowActions
                            .filterNot { it.label == "完成" || it.label == "取消" }
                            .forEach(::add)
                    }
                )
            )
        } else {
        // Line color kind follows state: pending approval draws as META, pending completion and
        // completed as DONE, all others as ENTRY.
        appendWrappedTextItems(
                target = this,
                text = entry.text,
                style = notebookEntryTextStyle,
                kind = if (entry.state == RelationshipHandbookWishState.PENDING_APPROVAL) {
                    NotebookLineKind.META
                } else if (entry.state == RelationshipHandbookWishState.PENDING_COMPLETION || entry.state == RelationshipHandbookWishState.COMPLETED) {
                    NotebookLineKind.DONE
                } else {
                    NotebookLineKind.ENTRY
                },
                leadGlyph = NotebookLeadGlyph.Wish(entry.state),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onClick = { line ->
                    if (entry.ownerAccountId == currentAccountId && entry.state != RelationshipHandbookWishState.PENDING_COMPLETION && entry.state != RelationshipHandbookWishState.PENDING_DELETION) {
                        onStartEdit(entry.entryId, line)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                interaction = if (entry.ownerAccountId == currentAccountId && entry.state != RelationshipHandbookWishState.PENDING_COMPLETION && entry.state != RelationshipHandbookWishState.PENDING_DELETION) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                identity = "wish:${entry.entryId}"
            )

            // Status text for the three pending states depends on who made the request; active and
            // completed wishes get none.
            val statusText = when (entry.state) {
                RelationshipHandbookWishState.PENDING_APPROVAL -> if (awaitingPartner) "等待对方确认愿望" else "待你确认愿望"
                RelationshipHandbookWishState.PENDING_COMPLETION -> if (entry.requestedByAccountId == currentAccountId) "等待对方确认达成" else "待你确认达成"
                RelationshipHandbookWishState.PENDING_DELETION -> if (entry.requestedByAccountId == currentAccountId) "等待对方确认删除" else "待你确认删除"
                else -> null
            }
            // Status lines use the meta style with no glyph and no click handler.
            if (statusText != null) {
                appendWrappedTextItems(
                    target = this,
                    text = statusText,
                    style = notebookMetaTextStyle,
                    kind = NotebookLineKind.META,
                    leadGlyph = NotebookLeadGlyph.NONE,
                    textMeasurer = textMeasurer,
                    textWidthPx = textWidthPx,
                    identity = "wish-status:${entry.entryId}"
                )
            }

            // The action row shows only for an expanded wish and only when there are actions.
            if (state.expandedEntryId == entry.entryId) {
                if (rowActions.isNotEmpty()) {
                    add(NotebookActionRowItem(rowActions))
                }
            }
        }
    }

    // Draft input with a fixed placeholder, which also sets its height while the draft is blank.
    add(
        buildInputItem(
            value = state.wishDraftText,
            placeholder = "写下一件想一起完成的事。",
            identity = "wish-draft",
            lineSlots = lineSlotsForInput(state.wishDraftText, "写下一件想一起完成的事。", textMeasurer, textWidthPx),
            onValueChange = onDraftChanged,
            onSubmit = onSubmitDraft
        )
    )
    // Done for the draft appears only once the draft has non-blank text.
    if (state.wishDraftText.isNotBlank()) {
        add(NotebookActionRowItem(listOf(NotebookAction("完成", onSubmitDraft))))
    }
}

// Laying out notebook content: wrapping text into line items, measuring and
// sizing input lines, and splitting items into rendered pages with stable page keys.

private fun buildCompletedWishSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): List<NotebookPageItem> =
    buildList {
        // Each completed wish adds its text lines with a star on the first line, then its
        // completion date as DONE_META lines; the ":text" and ":meta" suffixes keep their
        // identities apart.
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
                text = "完成于 ${displayDateLabel(wish.completedAt)}",
                style = notebookMetaTextStyle,
                kind = NotebookLineKind.DONE_META,
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                identity = "completed:${wish.entryId}:meta"
            )
        }
    }

/**
 * Wraps the input fields into a NotebookInputItem; lineSlots is raised to at least 1, and
 * anchorIdentity becomes its page anchor.
 */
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
        pageAnchor = anchorIdentity,
        autoFocus = autoFocus,
        lineSlots = lineSlots.coerceAtLeast(1),
        leadGlyph = leadGlyph,
        onValueChange = onValueChange,
        onSubmit = onSubmit,
        onCancel = onCancel
    )

/**
 * Splits a section's items into pages of at most capacity line slots.
 */
private fun paginateNotebookItems(
    section: RelationshipHandbookPageKey,
    items: List<NotebookPageItem>,
    capacity: Int
): List<NotebookRenderedPage> {
    // An empty section still yields one page with no items.
    if (items.isEmpty()) {
        return listOf(
            NotebookRenderedPage(
                section = section,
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
                // An input taller than a page is cut to the capacity and marked scrollable.
                // Example: 7 measured slots with capacity 5 gives 5 visible slots that scroll.
                val viewport = resolveNotebookInputViewport(item.lineSlots, safeCapacity)
                item.copy(
                    lineSlots = viewport.visibleLineSlots,
                    isScrollable = viewport.isScrollable
                )
            }
            else -> item
        }
        // Action rows take no line slots and always stay on the current page, even a full one,
        // because they are drawn over the lines before them.
        if (normalizedItem is NotebookActionRowItem) {
            currentSection += normalizedItem
            return@forEach
        }

        // Each other item counts at least 1 and at most a full page.
        val itemSlots = normalizedItem.lineSlots.coerceIn(1, safeCapacity)
        // A page is closed when the next item would overflow it; an item is never split and an
        // empty page always takes the next item. Example: capacity 10 with items of 4, 5 and 3
        // slots gives [4, 5] and [3].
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

    // Each page's stable key comes from its first item with line slots and that item's page
    // anchor, with the zero-based page index as fallback.
    var ordinal = 0
    return sections.map { pageItems ->
        ordinal += 1
        NotebookRenderedPage(
            section = section,
            items = pageItems.toList(),
            stableKey = resolveNotebookPageStableKey(
                section = section,
                firstContentIdentity = pageItems.firstOrNull { it.lineSlots > 0 }?.pageAnchorIdentity,
                pageIndex = ordinal - 1
            )
        )
    }
}

/**
 * Keys a page by its first item's identity, so a page keeps its key when pages before it are added
 * or removed. Example: WISHES with "wish:42:0" gives "WISHES:wish:42:0"; with no identity at index
 * 2 it gives "WISHES:page:2"; a negative index is clamped to 0.
 */
fun resolveNotebookPageStableKey(
    section: RelationshipHandbookPageKey,
    firstContentIdentity: String?,
    pageIndex: Int
): String {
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
    // No entries give no pages.
    if (rawLineSlots.isEmpty()) {
        return emptyList()
    }

    val pages = mutableListOf<List<Int>>()
    var currentPage = mutableListOf<Int>()
    var currentUsed = 0

    // Traced example with capacity 5 and [3, 4, 8]: 3 opens a page; 4 does not fit after it, so
    // [3] closes; 8 exceeds a page, so [4] closes and 8 is split into 5 and 3, giving [[3], [4],
    // [5], [3]]. A slot count of 0 or below is counted as 1.
    rawLineSlots.forEach { rawLineSlot ->
        var remainingSlots = rawLineSlot.coerceAtLeast(1)
        var forceNewPage = false
        while (remainingSlots > 0) {
            // An entry that cannot fit, or is taller than a page, or is still being split, starts
            // a new page unless the current page is empty.
            if (currentPage.isNotEmpty() &&
                (forceNewPage || remainingSlots > capacity || currentUsed + remainingSlots > capacity)
            ) {
                pages += currentPage.toList()
                currentPage = mutableListOf()
                currentUsed = 0
                forceNewPage = false
            }

            // Coerced to 1 so the loop always moves forward; with capacity 0 each page holds one
            // slot.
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

/**
 * Clamps an input's measured height to the page. Example: measured 7 with capacity 5 gives 5
 * visible slots, scrollable; measured 0 is treated as 1.
 */
internal fun resolveNotebookInputViewport(
    measuredLineSlots: Int,
    capacity: Int
): NotebookInputViewport {
    val safeMeasuredLineSlots = measuredLineSlots.coerceAtLeast(1)
    val safeCapacity = capacity.coerceAtLeast(1)
    return NotebookInputViewport(
        visibleLineSlots = minOf(safeMeasuredLineSlots, safeCapacity),
        isScrollable = safeMeasuredLineSlots > safeCapacity
    )
}

/**
 * Adds one text-line item per wrapped line. The lead glyph goes on the first line only; every line
 * shares the click handler and stable identity, and carries its character offset into the source
 * text so a tap maps back to the whole entry. Its page anchor is the identity plus that offset.
 */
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
            lineText = line.text,
            kind = kind,
            colorOverride = colorOverride,
            leadGlyph = if (index == 0) leadGlyph else NotebookLeadGlyph.NONE,
            onClick = onClick,
            interaction = interaction,
            textOffset = line.offset,
            pageAnchor = identity?.let { "$it:${line.offset}" },
            stableIdentity = identity
        )
    }
}

/**
 * Wrapped line texts without offsets; lineSlotsForInput counts them.
 */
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

/**
 * Blank text gives one empty line at offset 0, so every entry takes at least one line. Text is
 * split on newlines; an empty fragment is an empty line; others are measured at the given width
 * and cut into visual lines. Example: "ab\n\ncd" gives "ab" at 0, "" at 3 and "cd" at 4.
 * textWidthPx must not be negative, since Constraints rejects that.
 */
private fun wrapNotebookTextLinesWithOffsets(
    text: String,
    style: TextStyle,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): List<NotebookWrappedLine> {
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
                // visibleEnd excludes the trailing whitespace of a wrapped line from its text.
                val lineEnd = measuredLine.getLineEnd(lineIndex, visibleEnd = true)
                wrappedLines += NotebookWrappedLine(
                    text = fragment.substring(lineStart, lineEnd),
                    offset = fragmentOffset + lineStart
                )
            }
        }
        // The extra 1 skips the newline removed by split.
        fragmentOffset += fragment.length + 1
    }
    return wrappedLines
}

/**
 * Measures the value, or the placeholder in the prompt style while the value is blank, and returns
 * at least 1 line.
 */
private fun lineSlotsForInput(
    value: String,
    placeholder: String?,
    textMeasurer: TextMeasurer,
    textWidthPx: Int
): Int {
    val measuredText = if (value.isBlank()) placeholder.orEmpty() else value
    return wrapNotebookTextLines(
        text = measuredText,
        style = if (value.isBlank()) notebookPromptTextStyle else notebookEntryTextStyle,
        textMeasurer = textMeasurer,
        textWidthPx = textWidthPx
    ).size.coerceAtLeast(1)
}

// Renders a notebook page: text and input lines flow in a column, while action rows are
// overlaid at the top end, offset to the line slot that precedes them.
@Composable
internal fun NotebookRenderedPageContent(
    page: NotebookRenderedPage,
    state: RelationshipHandbookUiState,
    paperLayoutMetrics: PaperLayoutMetrics,
    textMeasurer: TextMeasurer,
    actionsEnabled: Boolean = true,
) {
    // Converts the pixel line pitch to dp so the action-row offsets match the line rows.
    val density = LocalDensity.current
    val linePitchDp = with(density) { paperLayoutMetrics.linePitchPx.toDp() }
    // Input items get the current draft or edit text from the state, so typing shows at once even
    // when the cached page still holds older text.
    val resolvedItems = page.items.map { it.withLiveNotebookInputValue(state) }
    // Each action row is anchored to the last line slot occupied by the items before it.
    val absoluteActionRows = buildList {
        var lineSlot = 0
        resolvedItems.forEach { item ->
            if (item is NotebookActionRowItem) {
                // Example: two one-slot lines then an action row gives row index 1, the second
                // line; an action row before any line gets 0.
                add(item to (lineSlot - 1).coerceAtLeast(0))
            } else {
                lineSlot += item.lineSlots.coerceAtLeast(1)
            }
        }
    }

    // The lines flow in a column, and the action rows are drawn in the same box above them.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .listenBondExpandableContainer(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            resolvedItems.forEachIndexed { index, item ->
                if (item !is NotebookActionRowItem) {
                    // Keyed by section, identity and position, so each line and input keeps its
                    // own remembered state while the page recomposes.
                    key("${page.section.name}:${item.identity}:$index") {
                        when (item) {
                            is NotebookTextLineItem -> NotebookRenderedTextLine(
                                item,
                                paperLayoutMetrics,
                                textMeasurer,
                            )

                            is NotebookInputItem -> NotebookRenderedInputItem(
                                item,
                                paperLayoutMetrics,
                                textMeasurer,
                            )

                            is NotebookActionRowItem -> Unit
                            else -> Unit
                        }
                    }
                }
            }
        }
        // Each row is aligned to the top end, moved down by its line index times the pitch, and
        // drawn above the lines; each action stays enabled only if it and actionsEnabled are both
        // true.
        absoluteActionRows.forEach { (item, rowIndex) ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(y = linePitchDp * rowIndex.toFloat())
                    .zIndex(3f),
                contentAlignment = Alignment.TopStart,
            ) {
                NotebookActionRow(
                    item.actions.map { action -> action.copy(enabled = action.enabled && actionsEnabled) },
                    modifier = Modifier.padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = ListenBondSpacing.xs,
                        bottom = 0.dp,
                    ),
                )
            }
        }
    }
}

// Replaces the text of draft and edit input items with the current text from the UI state.
private fun NotebookPageItem.withLiveNotebookInputValue(state: RelationshipHandbookUiState): NotebookPageItem {
    // Only input items are patched; any other item is returned unchanged.
    if (this !is NotebookInputItem) {
        return this
    }
    // Draft identities always match; edit identities match only the entry currently being edited,
    // and any other input keeps its item value.
    val liveText = when (identity) {
        "manual-draft" -> state.manualDraftText
        "preference-draft" -> state.preferenceDraftText
        "wish-draft" -> state.wishDraftText
        "manual-edit:${state.editingEntryId}" -> state.editingText
        "preference-edit:${state.editingEntryId}" -> state.editingText
        "wish-edit:${state.editingEntryId}" -> state.editingText
        else -> null
    } ?: return this
    return copy(value = liveText)
}

/**
 * One ruled line of text, one pitch tall, with its glyph slot and optional tap handling.
 */
@Composable
private fun NotebookRenderedTextLine(
    item: NotebookTextLineItem,
    metrics: PaperLayoutMetrics,
    measurer: TextMeasurer,
) {
    val palette = LocalRelationshipHandbookPalette.current
    val density = LocalDensity.current
    val rowHeight = with(LocalDensity.current) { metrics.linePitchPx.toDp() }
    // Line height is taken from the pitch, density and font scale, so the text's line height
    // follows the ruling.
    val lineHeightSp = paperLineHeightSp(metrics.linePitchPx, density.density, density.fontScale).sp
    // Style by line kind, then the pitch line height, then an optional color override on top.
    val style = when (item.kind) {
        NotebookLineKind.ENTRY -> notebookEntryTextStyle.copy(color = palette.ink)
        NotebookLineKind.PROMPT -> notebookPromptTextStyle.copy(color = palette.promptInk)
        NotebookLineKind.META -> notebookMetaTextStyle.copy(color = palette.wishMuted)
        NotebookLineKind.DONE -> notebookEntryTextStyle.copy(color = palette.done)
        NotebookLineKind.DONE_META -> notebookMetaTextStyle.copy(color = palette.done.copy(alpha = 0.82f))
    }.copy(lineHeight = lineHeightSp).let { baseStyle ->
        item.colorOverride?.let { baseStyle.copy(color = it) } ?: baseStyle
    }
    val desiredBaselinePx = measuredNotebookBaselineOffset(measurer, style, metrics)
    // The last text layout, remembered per identity, so a tap can be mapped to a character offset.
    var textLayoutResult by remember(item.identity) { mutableStateOf<TextLayoutResult?>(null) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(rowHeight)
            .let { line ->
                if (item.onClick != null) {
                    line
                        .pointerInput(item.identity) {
                            detectTapGestures { position ->
                                item.onClick?.let { onClick ->
                                    val layout = textLayoutResult
                                    // A tap before the first layout is ignored.
                                    val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                                    val lineIndex = layout.getLineForOffset(offset)
                                    val isLastLine = lineIndex == layout.lineCount - 1
                                    // On the last line the tappable area ends at the right edge of
                                    // the text; on other lines it spans the full width.
                                    val inkEnd = if (isLastLine) {
                                        layout.getLineRight(lineIndex).coerceAtMost(layout.size.width.toFloat())
                                    } else {
                                        layout.size.width.toFloat()
                                    }
                                    // Taps beside the text of the last line are ignored.
                                    if (isLastLine && position.x !in layout.getLineLeft(lineIndex)..inkEnd) return@detectTapGestures
                                    // The offset within the line plus the line's start offset
                                    // gives the offset in the whole entry. Example: a line
                                    // starting at 12, tapped at character 3, calls onClick(15).
                                    onClick(item.textOffset + offset)
                                }
                            }
                        }
                        .semantics(mergeDescendants = false) {
                            role = Role.Button
                            onClick(
                                label = when (item.interaction) {
                                    NotebookLineInteraction.EDIT -> "编辑条目"
                                    NotebookLineInteraction.VIEW -> "查看条目"
                                },
                                action = NotebookTextLineEndAction(item),
                            )
                        }
                } else {
                    line
                }
            },
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        NotebookLeadGlyphSlot(item.leadGlyph)
        Box(modifier = Modifier
            .weight(1f)
            .height(rowHeight), contentAlignment = Alignment.TopStart) {
            // One clipped line, since wrapping was already done when items were built, and
            // baseline-aligned to the ruling.
            Text(
                text = item.lineText,
                style = style,
                maxLines = 1,
                overflow = TextOverflow.Clip,
                modifier = Modifier
                    .fillMaxWidth()
                    .alignNotebookBaseline(desiredBaselinePx),
                onTextLayout = {
                    textLayoutResult = it
                },
            )
        }
    }
}

// Rendering of one notebook input item: its lead glyph, its text field, its placeholder
// and the effects that keep the field in step with the item.
// Members used here that are declared elsewhere:
//   private fun measuredNotebookBaselineOffset(textMeasurer: TextMeasurer, style: TextStyle, metrics: PaperLayoutMetrics): Float
//   private fun Modifier.alignNotebookBaseline(desiredBaselinePx: Float): Modifier
//   private fun NotebookLeadGlyphSlot(glyph: NotebookLeadGlyph)

@Composable
private fun NotebookRenderedInputItem(
    item: NotebookInputItem,
    metrics: PaperLayoutMetrics,
    measurer: TextMeasurer
) {
    // An editable field several ruled lines tall, with local cursor state and a placeholder.
    val palette = LocalRelationshipHandbookPalette.current
    val density = LocalDensity.current
    val fontScale = density.fontScale
    val keyboardController = LocalSoftwareKeyboardController.current
    // The focus requester is replaced when the identity or the initial cursor changes, so focus is
    // requested afresh for each new edit session.
    val focusRequester = remember(item.identity, item.initialCursorOffset) { FocusRequester() }
    val scrollState = rememberScrollState()
    // Height is the pitch times the line slots left after pagination clamped the input.
    val height = with(density) { metrics.linePitchPx.toDp() } * item.lineSlots
    val lineHeightSp = paperLineHeightSp(metrics.linePitchPx, density.density, fontScale).sp
    val entryStyle = notebookEntryTextStyle.copy(color = palette.ink, lineHeight = lineHeightSp)
    val promptStyle = notebookPromptTextStyle.copy(color = palette.promptInk, lineHeight = lineHeightSp)
    // Separate baseline offsets for the entry and prompt styles, because their sizes differ.
    val baselineOffset = measuredNotebookBaselineOffset(measurer, entryStyle, metrics)
    val promptBaselineOffset = measuredNotebookBaselineOffset(measurer, promptStyle, metrics)
    // Local TextFieldValue so selection survives recomposition; the initial cursor is clamped to
    // the text, and null puts it at the end. Example: offset 50 on a 10-character value gives 10.
    var localValue by remember(item.identity, item.initialCursorOffset) {
        val cursor = item.initialCursorOffset?.coerceIn(0, item.value.length) ?: item.value.length
        mutableStateOf(
            TextFieldValue(
                text = item.value,
                selection = TextRange(cursor)
            )
        )
    }

    // When the outside value differs from the local text, the local value is replaced and the
    // cursor moves to the end; ordinary typing updates both, so they already match and nothing is
    // reset.
    LaunchedEffect(item.identity, item.value) {
        if (localValue.text != item.value) {
            localValue = TextFieldValue(
                text = item.value,
                selection = TextRange(item.value.length)
            )
        }
    }
    // Autofocus requests focus and shows the keyboard when the item starts.
    LaunchedEffect(item.identity, item.initialCursorOffset, item.autoFocus) {
        if (item.autoFocus) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            NotebookLeadGlyphSlot(
                glyph = item.leadGlyph
            )
            // Scrolls only when pagination marked the input scrollable; Done hides the keyboard
            // before submitting.
            BasicTextField(
                value = localValue,
                onValueChange = {
                    localValue = it
                    item.onValueChange(it.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .then(
                        if (item.isScrollable) {
                            Modifier.verticalScroll(scrollState)
                        } else {
                            Modifier
                        }
                    )
                    .focusRequester(focusRequester)
                    .listenBondImeAwareInput()
                    .alignNotebookBaseline(baselineOffset),
                textStyle = entryStyle,
                maxLines = Int.MAX_VALUE,
                cursorBrush = SolidColor(palette.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        item.onSubmit()
                    }
                ),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder sits under the inner text field and is shown only while
                        // the item's value is blank.
                        if (item.value.isBlank()) {
                            item.placeholder
                                ?.takeIf { it.isNotBlank() }
                                ?.let { placeholder ->
                                    Text(
                                        text = placeholder,
                                        style = promptStyle,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .alignNotebookBaseline(promptBaselineOffset),
                                        maxLines = Int.MAX_VALUE,
                                        overflow = TextOverflow.Clip
                                    )
                                }
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
}


// Picks the action icon from keywords in the action's label.
private fun notebookActionIcon(label: String) = when {
    // Order matters because the labels overlap. Example: "确认删除" matches "删除" before "确认", so it
    // gets the delete icon; "撤回愿望" also gets delete; "取消" must match exactly for close; "同意" and
    // "确认达成" get check; "愿望达成" matches none and falls to Tune.
    label.contains("上移") -> Icons.Rounded.ArrowUpward
    label.contains("下移") -> Icons.Rounded.ArrowDownward
    label.contains("删除") || label.contains("撤回") -> Icons.Rounded.Delete
    label == "取消" -> Icons.Rounded.Close
    label.contains("完成") || label.contains("同意") || label.contains("确认") -> Icons.Rounded.Check
    else -> Icons.Rounded.Tune
}

/**
 * Draws a 10dp accent dot for SELF_DOT and a 14dp accent heart for PARTNER_HEART; any other marker
 * leaves the box empty.
 */
@Composable
private fun MarkerGlyph(
    marker: RelationshipHandbookMarker,
    modifier: Modifier = Modifier,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        when (marker) {
            RelationshipHandbookMarker.SELF_DOT -> {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(palette.accent, CircleShape),
                )
            }

            RelationshipHandbookMarker.PARTNER_HEART -> {
                Icon(
                    imageVector = Icons.Rounded.Favorite,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = palette.accent,
                )
            }

            else -> Unit
        }
    }
}

/**
 * Chooses the wish glyph by state inside a marker-sized box: half circle, full circle, star,
 * slashed circle or star.
 */
@Composable
private fun WishStateGlyph(state: RelationshipHandbookWishState) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier.size(notebookMarkerSlot),
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            RelationshipHandbookWishState.PENDING_APPROVAL -> {
                WishHalfCircle()
            }

            RelationshipHandbookWishState.ACTIVE -> {
                WishFullCircle()
            }

            RelationshipHandbookWishState.PENDING_COMPLETION -> {
                Icon(
                    imageVector = Icons.Rounded.Star,
                    contentDescription = "待确认完成愿望",
                    modifier = Modifier.size(16.dp),
                    tint = palette.done,
                )
            }

            RelationshipHandbookWishState.PENDING_DELETION -> {
                WishSlashedCircle()
            }

            RelationshipHandbookWishState.COMPLETED -> {
                Icon(
                    imageVector = Icons.Rounded.Star,
                    contentDescription = "完成愿望",
                    modifier = Modifier.size(16.dp),
                    tint = palette.done,
                )
            }

            else -> Unit
        }
    }
}

/**
 * True only when there is a positive request, pages have loaded and some page has content.
 */
fun shouldOpenJournalDirectoryForEntry(
    entryRequest: Int,
    hasLoadedPages: Boolean,
    hasContentPages: Boolean,
): Boolean {
    return entryRequest > 0 && hasLoadedPages && hasContentPages
}

/**
 * A faint full disc, then the accent arc starting at the bottom and sweeping 180° clockwise, which
 * fills the left half, then an accent outline.
 */
@Composable
private fun WishHalfCircle() {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                drawCircle(
                    color = palette.wishMuted.copy(alpha = 0.38f),
                    radius = size.minDimension / 2f,
                )
                drawArc(
                    color = palette.accent,
                    startAngle = 90f,
                    sweepAngle = 180f,
                    useCenter = true,
                    topLeft = Offset.Zero,
                    size = size,
                )
                drawCircle(
                    color = palette.accent.copy(alpha = 0.62f),
                    radius = size.minDimension / 2f,
                    style = Stroke(width = 1.2.dp.toPx()),
                )
            },
    )
}

/**
 * A solid accent disc filling the 14dp box.
 */
@Composable
private fun WishFullCircle() {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                drawCircle(
                    color = palette.accent,
                    radius = size.minDimension / 2f,
                )
            },
    )
}

/**
 * A muted outline with a diagonal from bottom-left to top-right, inset 3dp at both ends.
 */
@Composable
private fun WishSlashedCircle() {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = Modifier
            .size(14.dp)
            .drawBehind {
                drawCircle(
                    color = palette.wishMuted.copy(alpha = 0.4f),
                    radius = size.minDimension / 2f,
                    style = Stroke(width = 1.3.dp.toPx()),
                )
                drawLine(
                    color = palette.wishMuted,
                    start = Offset(3.dp.toPx(), size.height - 3.dp.toPx()),
                    end = Offset(size.width - 3.dp.toPx(), 3.dp.toPx()),
                    strokeWidth = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            },
    )
}

/**
 * Ink used for the page title in NotebookPaperHeader.
 */
private fun pageInk(palette: RelationshipHandbookPalette): Color {
    return palette.ink
}

/**
 * Ten points, starting at the top and stepping 36°; even points lie on the outer radius and odd
 * ones on 0.46 of it, which makes a five-pointed star centered in the draw area. It is filled, or
 * stroked at 1.2dp.
 */
private fun DrawScope.drawStar(
    color: Color,
    filled: Boolean,
) {
    val width = size.width
    val height = size.height
    val radius = minOf(width, height) / 2f
    val innerRadius = radius * 0.46f
    val cx = width / 2f
    val cy = height / 2f
    val path = Path()
    for (index in 0 until 10) {
        val angle = Math.toRadians(-90.0 + index * 36.0)
        val isOuterPoint = index % 2 == 0
        val pointRadius = if (isOuterPoint) radius else innerRadius
        val x = cx + (pointRadius * cos(angle)).toFloat()
        val y = cy + (pointRadius * sin(angle)).toFloat()
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    if (filled) {
        drawPath(path = path, color = color)
    } else {
        drawPath(path = path, color = color, style = Stroke(width = 1.2.dp.toPx()))
    }
}


/**
 * Entry point for the handbook. When the relationship is not bound or the journal is unavailable,
 * it resets the model, navigates back on an active surface and shows a spinner. Otherwise it loads
 * or refreshes the model, keeps the handnote page count up to date, and renders
 * RelationshipHandbookScreenContent under the handbook palette.
 */
@Composable
fun RelationshipHandbookScreen(
    model: RelationshipHandbookViewModel? = null,
    relationshipBound: Boolean = false,
    journalAvailable: Boolean = relationshipBound,
    currentAccountId: String? = null,
    relationshipSpaceId: String? = null,
    requestedPage: RelationshipHandbookPageKey? = null,
    onRequestedPageConsumed: () -> Unit = {},
    modifier: Modifier = Modifier,
    onBackGestureAvailabilityChanged: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
    backDispatcher: MobileShellBackDispatcher? = null,
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // A blank space id becomes null, so it does not change the ViewModel key.
    val normalizedRelationshipSpaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
    val sessionKey = relationshipHandbookViewModelKey(
        accountId = currentAccountId,
        relationshipSpaceId = normalizedRelationshipSpaceId,
    )
    // Journal content needs both a bound relationship and an available journal.
    val journalBound = relationshipBound && journalAvailable
    // A passed model wins; otherwise the ViewModel is fetched by session key, and a missing store
    // owner throws with a message.
    val viewModel = model ?: viewModel<RelationshipHandbookViewModel>(
        key = sessionKey,
        factory = RelationshipHandbookViewModel.factory(applicationContext),
        viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
    )
    val mobileSurfaceActive = LocalMobileSurfaceActive.current
    val colors = rememberListenBondColors()
    val handbookPalette = rememberRelationshipHandbookPalette()
    // State collection follows the lifecycle, so it pauses when the owner is below its started
    // state.
    val stateDelegate = viewModel.state.collectAsStateWithLifecycle()
    val state by stateDelegate
    val textMeasurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    // Saved per session, so a configuration change is not taken as a fresh entry.
    var wasMobileSurfaceActive by rememberSaveable(sessionKey) { mutableStateOf(false) }
    val journalEntrySequenceState = rememberSaveable(sessionKey, init = JournalEntrySessionInitializer)
    var journalEntrySequence by journalEntrySequenceState
    // Recent text style resets to its default for each new session key or entry sequence.
    val latestHandnoteTextStyleState = remember(sessionKey, journalEntrySequence) {
        mutableStateOf(JournalRecentTextStyle())
    }
    val journalEntryRequestSequenceState = rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    val handnoteBookPageCountState = rememberSaveable(sessionKey, init = HandnoteBookPageCountInitializer)
    var handnoteBookPageCount by handnoteBookPageCountState
    // The boundary committer and its in-flight flag are plain remembered state, not saved.
    val journalBoundaryCommitterState = remember(sessionKey) {
        mutableStateOf<(suspend () -> Unit)?>(null)
    }
    val journalBoundaryCommitInFlightState = remember(sessionKey) { mutableStateOf(false) }
    val handnoteRetention = remember(sessionKey) { HandnotePageRetention() }

    // Opening the journal afresh on an active surface starts again from the manual page.
    LaunchedEffect(sessionKey, mobileSurfaceActive, requestedPage, journalBound) {
        // Nothing happens while the journal route is unbound.
        if (!journalBound) return@LaunchedEffect
        // Leaving the surface clears the flag, so the next activation is treated as a new entry.
        if (!mobileSurfaceActive) {
            wasMobileSurfaceActive = false
            return@LaunchedEffect
        }
        if (shouldResetJournalLeafForFreshEntry(wasMobileSurfaceActive, requestedPage)) {
            viewModel.selectPage(RelationshipHandbookPageKey.MANUAL)
            // Bumping the sequence also resets the recent text style remembered above.
            journalEntrySequence += 1
        }
        wasMobileSurfaceActive = true
    }

    // Resets the model when the journal route is disabled; otherwise applies the
    // requested page and loads the handbook, or refreshes an already loaded one.
    LaunchedEffect(
        viewModel,
        sessionKey,
        relationshipBound,
        journalAvailable,
        mobileSurfaceActive,
        requestedPage,
    ) {
        // An unbound journal resets the model and stops here.
        if (!journalBound) {
            viewModel.resetForUnbound()
            return@LaunchedEffect
        }
        if (!mobileSurfaceActive) return@LaunchedEffect
        // A requested page is selected and then reported as consumed, so the caller can clear it.
        requestedPage?.let { page ->
            viewModel.selectPage(page)
            onRequestedPageConsumed()
        }
        // With no handbook id yet the model does a full load, otherwise a silent refresh; join
        // keeps the effect waiting until it finishes.
        if (state.snapshot.handbookId.isBlank()) {
            viewModel.load().join()
        } else {
            viewModel.refreshSilently(true).join()
        }
    }
    // Estimate the handnote page count from the snapshot unless the custom page is shown.
    LaunchedEffect(
        sessionKey,
        state.snapshot.notePageIds,
        state.snapshot.noteContentPageIds,
        state.snapshot.noteContentPageIdsAreAuthoritative,
        state.currentPage,
    ) {
        // The custom page skips the estimate here.
        if (state.currentPage == RelationshipHandbookPageKey.CUSTOM) return@LaunchedEffect
        // Page ids fall back to all note pages only when content ids are not authoritative and
        // empty; otherwise the content ids are used.
        val estimationPageIds =
            if (!state.snapshot.noteContentPageIdsAreAuthoritative && state.snapshot.noteContentPageIds.isEmpty()) {
                state.snapshot.notePageIds
            } else {
                state.snapshot.noteContentPageIds
            }
        handnoteBookPageCount = estimateHandnoteBookPageCount(
            estimationPageIds,
        )
    }
    val contentLoading = state.loading
    val error = state.errorMessage
    // Turns the back gesture off whenever the active or bound flag changes, and when the screen
    // leaves composition.
    DisposableEffect(mobileSurfaceActive, journalBound) {
        onDispose { onBackGestureAvailabilityChanged(false) }
    }

    // Back gestures are available while the journal is shown on an active surface
    // outside the custom page.
    if (
        journalBound &&
        mobileSurfaceActive &&
        state.currentPage != RelationshipHandbookPageKey.CUSTOM
    ) {
        // Reported after every composition that meets the condition, turning the gesture on again
        // after the DisposableEffect above turns it off.
        SideEffect {
            onBackGestureAvailabilityChanged(true)
        }
    }
    if (!journalBound) {
        // Without a journal route an active surface navigates back; a spinner fills the page meanwhile.
        LaunchedEffect(sessionKey, mobileSurfaceActive) {
            // Only an active surface navigates back; an inactive one just shows the spinner.
            if (mobileSurfaceActive) onBack()
        }
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(relationshipHandbookPageFaceColor()),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = colors.accent)
        }
        return
    }
    // Uses the application's shared journal repository when the application provides one.
    val processJournalRepository =
        (applicationContext.applicationContext as? PelvaniaApplication)?.sharedJournalRepository
    // Otherwise one is created from the context and remembered for this screen.
    val journalRepository = remember(applicationContext, processJournalRepository) {
        processJournalRepository ?: SharedJournalRepository.fromContext(applicationContext)
    }
    DisposableEffect(journalRepository, processJournalRepository) {
        onDispose {
            // A repository created for this screen, not owned by the application, is released with it.
            if (processJournalRepository == null) journalRepository.close()
        }
    }
    // Merge the snapshot's page ids with the locally stored content pages of this account.
    LaunchedEffect(
        journalRepository,
        sessionKey,
        currentAccountId,
        normalizedRelationshipSpaceId,
        state.currentPage,
        state.snapshot.notePageIds,
        state.snapshot.noteContentPageIds,
        state.snapshot.noteContentPageIdsAreAuthoritative,
    ) {
        if (state.currentPage == RelationshipHandbookPageKey.CUSTOM) return@LaunchedEffect
        // The explicit account wins; an empty result skips the estimate.
        val accountId = resolveRelationshipJournalAccountId(
            currentAccountId,
            state.snapshot.currentAccountId,
        )
        if (accountId.isEmpty()) return@LaunchedEffect
        // Same rule as above: all note page ids are used only when content ids are not
        // authoritative and empty.
        val pageIds =
            if (!state.snapshot.noteContentPageIdsAreAuthoritative && state.snapshot.noteContentPageIds.isEmpty()) {
                state.snapshot.notePageIds
            } else {
                state.snapshot.noteContentPageIds
            }
        // Local content page ids for this account and space are merged with the snapshot ids, so
        // pages stored on this device count toward the estimate.
        val localPageIds = journalRepository.loadLocalContentPageIds(accountId, normalizedRelationshipSpaceId)
        handnoteBookPageCount = estimateHandnoteBookPageCount(
            mergeHandnoteContentPageKeys(pageIds, localPageIds),
        )
    }
    // Outside this provider the palette local falls back to all-Unspecified colours.
    CompositionLocalProvider(LocalRelationshipHandbookPalette provides handbookPalette) {
        // The box's constraints are passed into the screen content through its receiver.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(relationshipHandbookPageFaceColor()),
        ) {
            // The content gets the state, ViewModel, repository, retention and every shared state
            // object, and is invoked in the BoxWithConstraints scope.
            RelationshipHandbookScreenContent(
                textMeasurer = textMeasurer,
                accountUiKey = sessionKey,
                stateDelegate = stateDelegate,
                viewModel = viewModel,
                journalEntrySessionDelegate = journalEntrySequenceState,
                currentAccountId = currentAccountId.orEmpty(),
                normalizedRelationshipSpaceId = normalizedRelationshipSpaceId,
                handnoteRepository = journalRepository,
                recentHandnoteTextStyleDelegate = latestHandnoteTextStyleState,
                retainedHandnotePage = handnoteRetention,
                handnoteBookPageCountDelegate = handnoteBookPageCountState,
                journalBoundaryCommitterDelegate = journalBoundaryCommitterState,
                onBackGestureAvailabilityChanged = onBackGestureAvailabilityChanged,
                onBack = onBack,
                backDispatcher = backDispatcher,
                contentLoading = contentLoading,
                contentErrorMessage = error,
                scope = scope,
                journalEntryRequestDelegate = journalEntryRequestSequenceState,
                journalBoundaryCommitInFlightDelegate = journalBoundaryCommitInFlightState,
                isActiveSurface = mobileSurfaceActive,
            ).invoke(this)
        }
    }
}


/**
 * Handnotes have no structured book section, so CUSTOM maps to null.
 */
internal fun RelationshipHandbookPageKey.toJournalBookSection(): JournalBookSection? {
    return when (this) {
        RelationshipHandbookPageKey.MANUAL -> JournalBookSection.MANUAL
        RelationshipHandbookPageKey.PREFERENCES -> JournalBookSection.PREFERENCES
        RelationshipHandbookPageKey.WISHES -> JournalBookSection.WISHES
        RelationshipHandbookPageKey.COMPLETED_WISHES ->
            JournalBookSection.COMPLETED_WISHES
        RelationshipHandbookPageKey.CUSTOM -> null
    }
}

/**
 * Paper page: a framed surface with header, content area and optional footer, drawn over stacked
 * under-sheets.
 */
@Composable
internal fun NotebookPaper(
    key: RelationshipHandbookPageKey,
    pageIndex: Int,
    totalPages: Int,
    loading: Boolean,
    saving: Boolean,
    errorMessage: String?,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onBackgroundTap: (() -> Unit)?,
    onRetry: () -> Unit = {},
    metrics: PaperLayoutMetrics,
    showFooter: Boolean = true,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val palette = LocalRelationshipHandbookPalette.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // Under-sheet at (10dp, 10dp), 18dp narrower and 6dp shorter, so it ends 8dp in
                // from the right and reaches 4dp below the bottom.
                val underside = palette.paperUnderside.copy(alpha = 0.8f)
                drawRoundRect(
                    color = underside,
                    topLeft = Offset(10.dp.toPx(), 10.dp.toPx()),
                    size = size.copy(
                        width = size.width - 18.dp.toPx(),
                        height = size.height - 6.dp.toPx(),
                    ),
                    cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                )
                // Shadow sheet at (14dp, 15dp), 26dp narrower and 10dp shorter, ending 12dp in
                // from the right and 5dp below the bottom.
                drawRoundRect(
                    color = palette.paperShadow.copy(alpha = 0.18f),
                    topLeft = Offset(14.dp.toPx(), 15.dp.toPx()),
                    size = size.copy(
                        width = size.width - 26.dp.toPx(),
                        height = size.height - 10.dp.toPx(),
                    ),
                    cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = notebookPageShape,
            color = relationshipHandbookPageFaceColor(),
            shadowElevation = ListenBondElevation.level3,
        ) {
            // The ruling drawer is remembered on palette, footer flag and metrics, so it is
            // recreated only when one of them changes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind(
                        remember(palette, showFooter, metrics) {
                            NotebookPaperDrawBehind(palette, showFooter, metrics)
                        },
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                val linedFrameModifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = ListenBondSpacing.xl4, vertical = ListenBondSpacing.xl2)
                Column(
                    modifier = linedFrameModifier,
                    verticalArrangement = Arrangement.Top,
                ) {
                    NotebookPaperHeader(
                        page = key,
                        pageIndex = pageIndex,
                        totalPages = totalPages,
                        loading = loading,
                        saving = saving,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                    )
                    // The content area takes all height between header and footer.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(top = ListenBondSpacing.md, bottom = ListenBondSpacing.sm),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The background tap target is placed before the content, so it lies
                        // beneath it in the box.
                        if (onBackgroundTap != null) {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(onBackgroundTap) {
                                        detectBackgroundTap(onBackgroundTap)
                                    },
                            )
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(
                                    start = ListenBondSpacing.md,
                                    end = ListenBondSpacing.xs,
                                ),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            content()
                        }
                    }
                    // The footer is optional.
                    if (showFooter) {
                        NotebookPagerFooter(
                            pageIndex = pageIndex,
                            totalPages = totalPages,
                            canGoPrevious = canGoPrevious,
                            canGoNext = canGoNext,
                            onPrevious = onPrevious,
                            onNext = onNext,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the manual section the same way as preferences: each entry as lines or an edit input,
 * owner-only expanded actions, then the draft input.
 */
private fun buildManualSectionItems(
    state: RelationshipHandbookUiState,
    textMeasurer: TextMeasurer,
    textWidthPx: Int,
    onToggleExpanded: (String) -> Unit,
    onStartEdit: (String, Int) -> Unit,
    onDeleteEntry: (String) -> Unit,
    onMoveEntry: (String, Int) -> Unit,
    onDraftChanged: (String) -> Unit,
    onSubmitDraft: () -> Unit,
    onEditingChanged: (String) -> Unit,
    onSubmitEditing: () -> Unit,
    onCancelEditing: () -> Unit,
): List<NotebookPageItem> {
    // Items are collected in order; appendWrappedTextItems adds its lines directly to this list.
    val os = mutableListOf<NotebookPageItem>()
    val myManualEntries = state.snapshot.manualEntries
    myManualEntries.forEachIndexed { index, entry ->
        if (state.editingEntryId == entry.entryId) {
            // Editing replaces the entry with an autofocused input anchored to the entry's display
            // identity.
            os += buildInputItem(
                value = state.editingText,
                identity = "manual-edit:${entry.entryId}",
                initialCursorOffset = state.editingCursorOffset,
                autoFocus = shouldAutoFocusStructuredInput(true),
                anchorIdentity = "manual:${entry.entryId}",
                lineSlots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                onValueChange = onEditingChanged,
                onSubmit = onSubmitEditing,
                onCancel = onCancelEditing,
            )
            // Done only when the trimmed edit text is not blank; up is disabled for the first
            // entry and down for the last.
            os += NotebookActionRowItem(
                actions = buildList {
                    if (state.editingText.trim().isNotBlank()) {
                        add(NotebookAction(label = "完成", onClick = onSubmitEditing))
                    }
                    add(NotebookAction(label = "取消", onClick = onCancelEditing, primary = false))
                    add(
                NotebookAction(
                    label = "上移",
                    onClick = { onMoveEntry(entry.entryId, -1) },
                    enabled = index > 0,
                    primary = false,
                ),
                    )
                    add(
                NotebookAction(
                    label = "下移",
                    onClick = { onMoveEntry(entry.entryId, 1) },
                    enabled = index < myManualEntries.lastIndex,
                    primary = false,
                ),
                    )
                    add(
                NotebookAction(
                    label = "删除",
                    onClick = { onDeleteEntry(entry.entryId) },
                    tone = NotebookActionTone.DANGER,
                ),
                    )
                },
            )
        } else {
            // The owner starts editing at the tapped offset; a partner's entry only toggles
            // expansion.
            appendWrappedTextItems(
                target = os,
                text = entry.text,
                style = notebookEntryTextStyle,
                kind = NotebookLineKind.ENTRY,
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onClick = { offset ->
                    if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                        onStartEdit(entry.entryId, offset)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                interaction = if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                identity = "manual:${entry.entryId}",
            )
            // Actions show only for the owner's expanded entry.
            if (state.expandedEntryId == entry.entryId && entry.ownerAccountId == state.snapshot.currentAccountId) {
                os += NotebookActionRowItem(
                    actions = buildList {
                        add(
                NotebookAction(
                    label = "上移",
                    onClick = { onMoveEntry(entry.entryId, -1) },
                    enabled = index > 0,
                    primary = false,
                ),
                        )
                        add(
                NotebookAction(
                    label = "下移",
                    onClick = { onMoveEntry(entry.entryId, 1) },
                    enabled = index < myManualEntries.lastIndex,
                    primary = false,
                ),
                        )
                        add(
                NotebookAction(
                    label = "删除",
                    onClick = { onDeleteEntry(entry.entryId) },
                    tone = NotebookActionTone.DANGER,
                ),
                        )
                    },
                )
            }
        }
    }

    // Draft input with a fixed placeholder, which also sets its height while the draft is blank.
    os += buildInputItem(
        value = state.manualDraftText,
        identity = "manual-draft",
        placeholder = "写下希望对方怎样做，会让这段关系更舒服一点。",
        lineSlots = lineSlotsForInput(
            value = state.manualDraftText,
            placeholder = "写下希望对方怎样做，会让这段关系更舒服一点。",
            textMeasurer = textMeasurer,
            textWidthPx = textWidthPx,
        ),
        onValueChange = onDraftChanged,
        onSubmit = onSubmitDraft,
    )
    // Done for the draft appears only once the draft has non-blank text.
    if (state.manualDraftText.isNotBlank()) {
        os += NotebookActionRowItem(
            actions = listOf(NotebookAction(label = "完成", onClick = onSubmitDraft)),
        )
    }
    return os
}

/**
 * Measures one line without width limits and converts its baseline and line bottom into the target
 * offset through the metrics.
 */
private fun measuredNotebookBaselineOffset(
    textMeasurer: TextMeasurer,
    style: TextStyle,
    metrics: PaperLayoutMetrics,
): Float {
    // Sample text mixes a CJK glyph with Latin ascender/descender letters.
    val result = textMeasurer.measure(AnnotatedString("汉Ag"), style)
    return metrics.baselineOffsetFor(
        measuredBaselinePx = result.getLineBaseline(0),
        measuredLineBottomPx = result.getLineBottom(0),
    )
}

/**
 * Moves the content so its first baseline lands at the desired pixel offset, keeping the measured
 * size. No baseline means no shift. Example: desired 30.6 rounds to 31; a measured baseline of 24
 * moves the content down 7px.
 */
private fun Modifier.alignNotebookBaseline(desiredBaselinePx: Float): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val measuredBaseline = placeable[FirstBaseline]
        val offsetY = if (measuredBaseline == AlignmentLine.Unspecified) {
            0
        } else {
            desiredBaselinePx.roundToInt() - measuredBaseline
        }
        layout(
            width = placeable.width,
            height = placeable.height,
        ) {
            placeable.placeRelative(0, offsetY)
        }
    }

/**
 * Every glyph kind reserves the marker slot width, NONE as an empty spacer, so the text of a
 * section lines up.
 */
@Composable
private fun NotebookLeadGlyphSlot(glyph: NotebookLeadGlyph) {
    val palette = LocalRelationshipHandbookPalette.current
    when (glyph) {
        NotebookLeadGlyph.NONE -> Spacer(Modifier.width(notebookMarkerSlot))
        is NotebookLeadGlyph.Marker -> MarkerGlyph(glyph.marker, Modifier.size(notebookMarkerSlot))
        is NotebookLeadGlyph.Wish -> WishStateGlyph(glyph.state)
        NotebookLeadGlyph.COMPLETED_STAR ->
            Box(Modifier.size(notebookMarkerSlot), contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Rounded.Star,
                    contentDescription = "完成愿望",
                    modifier = Modifier.size(17.dp),
                    tint = palette.done,
                )
            }
        else -> {}
    }
}

/**
 * Icon buttons spaced evenly. The label becomes the content description, a disabled button also
 * gets a state description, and the icon is chosen from the label and dimmed to 40% when disabled.
 */
@Composable
private fun NotebookActionRow(actions: List<NotebookAction>, modifier: Modifier = Modifier) {
    val palette = LocalRelationshipHandbookPalette.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        actions.forEach { action ->
            val tone = when (action.tone) {
                NotebookActionTone.NORMAL -> palette.ink
                NotebookActionTone.DANGER -> palette.dangerInk
            }
            IconButton(
                onClick = action.onClick,
                enabled = action.enabled,
                modifier = Modifier.semantics {
                    contentDescription = action.label
                    if (!action.enabled) stateDescription = "不可用"
                },
            ) {
                Icon(
                    imageVector = notebookActionIcon(action.label),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (action.enabled) tone else tone.copy(alpha = 0.40f),
                )
            }
        }
    }
}
