package com.pelvania.mobile.handbook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.PelvaniaApplication
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.handbook.journal.HandnotePageRetention
import com.pelvania.mobile.handbook.journal.JournalRecentTextStyle
import com.pelvania.mobile.handbook.journal.SharedJournalRepository
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.handbook.journal.shouldAutoFocusStructuredInput
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.layout.AlignmentLine
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import kotlin.math.roundToInt

/**
 * Static local: changing the provided palette recomposes the whole subtree below the provider;
 * without one, the default palette applies.
 */
private val LocalRelationshipHandbookPalette: ProvidableCompositionLocal<RelationshipHandbookPalette> =
    staticCompositionLocalOf { relationshipHandbookPaletteDefault() }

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
    // Blank or whitespace-only space ids become null, so they share one view-model key and one set
    // of saved state with a missing id.
    val normalizedRelationshipSpaceId = relationshipSpaceId?.trim()?.takeIf(String::isNotEmpty)
    val sessionKey = relationshipHandbookViewModelKey(
        accountId = currentAccountId,
        relationshipSpaceId = normalizedRelationshipSpaceId,
    )
    val journalBound = relationshipBound && journalAvailable
    // A supplied model bypasses the store; otherwise the key gives each account and space pair its
    // own view model.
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
    val state by viewModel.state.collectAsStateWithLifecycle()
    val textMeasurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()
    // Keyed on sessionKey, so switching account or space starts these counters and flags from
    // zero.
    var wasMobileSurfaceActive by rememberSaveable(sessionKey) { mutableStateOf(false) }
    var journalEntrySequence by rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    // Bumping journalEntrySequence discards the remembered text style, so each fresh journal entry
    // starts with the default style.
    var latestHandnoteTextStyle by remember(sessionKey, journalEntrySequence) {
        mutableStateOf(JournalRecentTextStyle())
    }
    var journalEntryRequestSequence by rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    var handnoteBookPageCount by rememberSaveable(sessionKey) { mutableIntStateOf(0) }
    // Plain remember because a suspend lambda cannot be saved; it is lost on process recreation.
    var journalBoundaryCommitter by remember(sessionKey) {
        mutableStateOf<(suspend () -> Unit)?>(null)
    }
    var journalBoundaryCommitInFlight by remember(sessionKey) { mutableStateOf(false) }
    val handnoteRetention = remember(sessionKey) { HandnotePageRetention() }

    // Opening the journal afresh on an active surface starts again from the manual page.
    LaunchedEffect(sessionKey, mobileSurfaceActive, requestedPage, journalBound) {
        if (!journalBound) return@LaunchedEffect
        // Leaving the surface clears the flag, so the next activation counts as a fresh entry.
        if (!mobileSurfaceActive) {
            wasMobileSurfaceActive = false
            return@LaunchedEffect
        }
        if (shouldResetJournalLeafForFreshEntry(wasMobileSurfaceActive, requestedPage)) {
            viewModel.selectPage(RelationshipHandbookPageKey.MANUAL)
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
        if (!journalBound) {
            viewModel.resetForUnbound()
            return@LaunchedEffect
        }
        // The requested page stays unconsumed until the surface is active, and the callback runs
        // only after the page is selected.
        if (!mobileSurfaceActive) return@LaunchedEffect
        requestedPage?.let { page ->
            viewModel.selectPage(page)
            onRequestedPageConsumed()
        }
        // A blank handbook id means nothing has loaded yet, so the first pass loads fully and
        // later passes refresh quietly.
        if (state.snapshot.handbookId.isBlank()) {
            // Joining keeps the effect alive until loading ends; any key change cancels it.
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
        if (state.currentPage == RelationshipHandbookPageKey.CUSTOM) return@LaunchedEffect
        // The note page ids are a fallback only when the content ids are empty and not
        // authoritative; an authoritative empty list counts as zero pages.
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
    // Any change of surface activity or journal binding, and leaving composition, reports back
    // gestures unavailable before the next composition can report them available again.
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
        // Runs after every successful recomposition while the condition holds, so availability is
        // re-asserted after the dispose above.
        SideEffect {
            onBackGestureAvailabilityChanged(true)
        }
    }
    // Returning early means no journal repository is created or closed while the journal is
    // unbound.
    if (!journalBound) {
        // Without a journal route an active surface navigates back; a spinner fills the page meanwhile.
        LaunchedEffect(sessionKey, mobileSurfaceActive) {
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
    val processJournalRepository =
        (applicationContext.applicationContext as? PelvaniaApplication)?.sharedJournalRepository
    // The application's shared repository is preferred, and one is built from the context only
    // when that is absent.
    val journalRepository = remember(applicationContext, processJournalRepository) {
        processJournalRepository ?: SharedJournalRepository.fromContext(applicationContext)
    }
    // Keyed on both values, so a replaced screen-owned repository is closed before its successor
    // is used.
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
        // This effect and the estimate above both write handnoteBookPageCount. Here local pages
        // are merged in as well, so whichever effect finishes last sets the value.
        if (state.currentPage == RelationshipHandbookPageKey.CUSTOM) return@LaunchedEffect
        val accountId = resolveRelationshipJournalAccountId(
            currentAccountId,
            state.snapshot.currentAccountId,
        )
        // Without a resolved account id the snapshot-only estimate above is kept.
        if (accountId.isEmpty()) return@LaunchedEffect
        val pageIds =
            if (!state.snapshot.noteContentPageIdsAreAuthoritative && state.snapshot.noteContentPageIds.isEmpty()) {
                state.snapshot.notePageIds
            } else {
                state.snapshot.noteContentPageIds
            }
        val localPageIds = journalRepository.loadLocalContentPageIds(accountId, normalizedRelationshipSpaceId)
        handnoteBookPageCount = estimateHandnoteBookPageCount(
            mergeHandnoteContentPageKeys(pageIds, localPageIds),
        )
    }
    // The palette local has no default, and reading it outside this provider throws.
    CompositionLocalProvider(LocalRelationshipHandbookPalette provides handbookPalette) {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(relationshipHandbookPageFaceColor()),
        ) {
            RelationshipHandbookJournalBook(
                textMeasurer = textMeasurer,
                accountUiKey = sessionKey,
                state = state,
                viewModel = viewModel,
                journalEntrySession = journalEntrySequence,
                onJournalEntrySessionChanged = { journalEntrySequence = it },
                currentAccountId = currentAccountId,
                normalizedRelationshipSpaceId = normalizedRelationshipSpaceId,
                handnoteRepository = journalRepository,
                recentHandnoteTextStyle = latestHandnoteTextStyle,
                onRecentHandnoteTextStyleChanged = { latestHandnoteTextStyle = it },
                retainedHandnotePage = handnoteRetention,
                handnoteBookPageCount = handnoteBookPageCount,
                journalBoundaryCommitter = journalBoundaryCommitter,
                onJournalBoundaryCommitterChanged = { journalBoundaryCommitter = it },
                onBackGestureAvailabilityChanged = onBackGestureAvailabilityChanged,
                onBack = onBack,
                backDispatcher = backDispatcher,
                contentLoading = contentLoading,
                contentErrorMessage = error,
                scope = scope,
                journalEntryRequest = journalEntryRequestSequence,
                onJournalEntryRequestChanged = { journalEntryRequestSequence = it },
                journalBoundaryCommitInFlight = journalBoundaryCommitInFlight,
                onJournalBoundaryCommitInFlightChanged = { journalBoundaryCommitInFlight = it },
                isActiveSurface = mobileSurfaceActive,
            )
        }
    }
}

/**
 * The custom page has no journal book section, so it maps to null.
 */
private fun RelationshipHandbookPageKey.toJournalBookSection(): JournalBookSection? {
    return when (this) {
        RelationshipHandbookPageKey.MANUAL -> JournalBookSection.MANUAL
        RelationshipHandbookPageKey.PREFERENCES -> JournalBookSection.PREFERENCES
        RelationshipHandbookPageKey.WISHES -> JournalBookSection.WISHES
        RelationshipHandbookPageKey.COMPLETED_WISHES ->
            JournalBookSection.COMPLETED_WISHES
        RelationshipHandbookPageKey.CUSTOM -> null
    }
}

private val notebookPageShape: RoundedCornerShape = ListenBondShapes.corner10

@Composable
internal fun NotebookPaper(
    key: RelationshipHandbookPageKey,
    pageIndex: Int,
    totalPages: Int,
    loading: Boolean,
    saving: Boolean,
    errorMessage: String,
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
                // These two offset rounded rects suggest sheets stacked under the page. drawBehind
                // paints them before the Surface, so the page covers their top-left parts.
                val underside = palette.paperUnderside.copy(alpha = 0.8f)
                // This rect is inset 10dp at the top-left and shrunk by 18dp wide and 6dp high. On
                // a 300x400dp box it spans x 10–292dp and y 10–404dp, so it shows 4dp below the
                // page.
                drawRoundRect(
                    color = underside,
                    topLeft = Offset(10.dp.toPx(), 10.dp.toPx()),
                    size = size.copy(
                        width = size.width - 18.dp.toPx(),
                        height = size.height - 6.dp.toPx(),
                    ),
                    cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()),
                )
                // The shadow sits further in. On the same box it spans x 14–288dp and y 15–405dp.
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
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind {
                        // Margin rule down the page, stopping above the footer when it is shown.
                        val ruleBottom = if (showFooter) size.height - metrics.footerHeight.toPx() else size.height
                        drawLine(
                            color = palette.inkSoft.copy(alpha = 0.24f),
                            start = Offset(metrics.marginStart.toPx(), 0f),
                            end = Offset(metrics.marginStart.toPx(), ruleBottom),
                            strokeWidth = 1.dp.toPx(),
                        )
                    },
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
                        key = key,
                        pageIndex = pageIndex,
                        totalPages = totalPages,
                        loading = loading,
                        saving = saving,
                        errorMessage = errorMessage,
                        onRetry = onRetry,
                    )
                    // weight(1f) gives the body all the height left after the header and footer,
                    // which keeps the footer at the bottom. Without a footer, the body reaches the
                    // bottom padding.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(top = ListenBondSpacing.md, bottom = ListenBondSpacing.sm),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (onBackgroundTap != null) {
                            // Placed before the content column so it sits beneath it. Taps the
                            // content does not consume fall through to this spacer. It is only
                            // added when a handler is given, so a null handler leaves no tap
                            // target.
                            Spacer(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .pointerInput(onBackgroundTap) {
                                        detectTapGestures(onTap = { onBackgroundTap() })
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

// The section builder below turns the manual relationship entries and the
// draft input into the page items of the handbook screen, including the
// inline edit row, the move and delete actions, and the trailing draft field.
internal val notebookEntryTextStyle = TextStyle(
    color = Ink,
    fontFamily = HandScriptFontFamily,
    fontSize = 20.sp,
    lineHeight = 60.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/**
 * Builds the manual section in snapshot order. Each entry is either an edit row or wrapped text
 * lines, optionally followed by an action row. The draft input always comes last, even when there
 * are no entries.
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
    val os = mutableListOf<NotebookPageItem>()
    val myManualEntries = state.snapshot.manualEntries
    myManualEntries.forEachIndexed { index, entry ->
        if (state.editingEntryId == entry.entryId) {
            // This uses the same sourceKey as the entry's text lines but a distinct key, so the
            // edit row and the display lines never share an item key.
            os += buildInputItem(
                value = state.editingText,
                key = "manual-edit:${entry.entryId}",
                cursorOffset = state.editingCursorOffset,
                autoFocus = shouldAutoFocusStructuredInput(true),
                sourceKey = "manual:${entry.entryId}",
                slots = lineSlotsForInput(state.editingText, null, textMeasurer, textWidthPx),
                glyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                onValueChanged = onEditingChanged,
                onSubmit = onSubmitEditing,
                onCancel = onCancelEditing,
            )
            os += NotebookActionRowItem(
                actions = buildList {
                    // Without non-blank text, "完成" is omitted. Cancel, move and delete stay
                    // available.
                    if (state.editingText.trim().isNotBlank()) {
                        add(NotebookAction(label = "完成", onClick = onSubmitEditing))
                    }
                    add(NotebookAction(label = "取消", onClick = onCancelEditing, primary = false))
                    // Moves pass a delta of -1 or +1. Up is disabled at index 0 and down at
                    // lastIndex, so a single entry has both disabled.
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
            appendWrappedTextItems(
                out = os,
                text = entry.text,
                textStyle = notebookEntryTextStyle,
                kind = NotebookLineKind.ENTRY,
                leadGlyph = NotebookLeadGlyph.Marker(entry.marker(state.snapshot.currentAccountId)),
                textMeasurer = textMeasurer,
                textWidthPx = textWidthPx,
                onTextTap = { offset ->
                    if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                        onStartEdit(entry.entryId, offset)
                    } else {
                        onToggleExpanded(entry.entryId)
                    }
                },
                textInteraction = if (entry.ownerAccountId == state.snapshot.currentAccountId) {
                    NotebookLineInteraction.EDIT
                } else {
                    NotebookLineInteraction.VIEW
                },
                sourceKey = "manual:${entry.entryId}",
            )
            // The move and delete row appears only for the expanded entry when the current account
            // owns it. Expanding another owner's entry adds nothing here.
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

    os += buildInputItem(
        value = state.manualDraftText,
        key = "manual-draft",
        placeholder = "写下希望对方怎样做，会让这段关系更舒服一点。",
        slots = lineSlotsForInput(
            value = state.manualDraftText,
            placeholder = "写下希望对方怎样做，会让这段关系更舒服一点。",
            textMeasurer = textMeasurer,
            textWidthPx = textWidthPx,
        ),
        onValueChanged = onDraftChanged,
        onSubmit = onSubmitDraft,
    )
    // A whitespace-only draft shows no submit button.
    if (state.manualDraftText.isNotBlank()) {
        os += NotebookActionRowItem(
            actions = listOf(NotebookAction(label = "完成", onClick = onSubmitDraft)),
        )
    }
    return os
}

private val notebookMarkerSlot = 24.dp

private fun measuredNotebookBaselineOffset(
    textMeasurer: TextMeasurer,
    style: TextStyle,
    metrics: PaperLayoutMetrics,
): Float {
    // Sample text mixes a CJK glyph with Latin ascender/descender letters.
    val result = textMeasurer.measure(AnnotatedString("汉Ag"), style)
    // Only the first line is measured, so the offset depends on the style's single-line metrics.
    return metrics.baselineOffsetFor(
        glyphBaseline = result.getLineBaseline(0),
        glyphBottom = result.getLineBottom(0),
    )
}

private fun Modifier.alignNotebookBaseline(desiredBaselinePx: Float): Modifier =
    layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        val measuredBaseline = placeable[FirstBaseline]
        // Children with no baseline, such as icons, are placed unshifted.
        val offsetY = if (measuredBaseline == AlignmentLine.Unspecified) {
            0
        } else {
            // Shift so the child's first baseline lands on the shared notebook baseline, e.g.
            // desired 18.6px rounds to 19 and a measured baseline of 15 gives offsetY 4.
            desiredBaselinePx.roundToInt() - measuredBaseline
        }
        // Reported size stays the measured size, so a nonzero shift moves content without resizing
        // the slot and parents keep their layout.
        layout(
            width = placeable.width,
            height = placeable.height,
        ) {
            placeable.placeRelative(0, offsetY)
        }
    }

@Composable
private fun NotebookLeadGlyphSlot(glyph: NotebookLeadGlyph) {
    val palette = LocalRelationshipHandbookPalette.current
    when (glyph) {
        // Keeps the lead column width when there is no glyph, so text rows stay aligned.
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
                    // Disabled actions are announced as unavailable as well as dimmed.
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
