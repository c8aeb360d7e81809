/*
 * Renders the relationship handbook screen inside a BoxWithConstraints by turning the available
 * size into a text width and ruled-paper metrics, then paginating the view model's UI state into
 * notebook leaves. It shows a tab strip above either one NotebookPaper leaf or, on the CUSTOM
 * page, the shared journal host. The constructor's state holders are shared with the caller. The
 * saved leaf key is scoped to the account and journal session. The journal host writes a boundary
 * committer and a book page count back through these holders. A tab switch waits for that
 * committer to finish before it moves. Opening a leaf both stores its key and asks the view model
 * to select its section.
 */
package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Constraints

import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.handbook.journal.HandnotePageRetention
import com.pelvania.mobile.handbook.journal.JournalRecentTextStyle
import com.pelvania.mobile.handbook.journal.SharedJournalRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the dependencies and mutable state holders that the composable body reads on every
 * recomposition. The MutableState and MutableIntState fields are written both here and by the
 * journal host, so they must be the same instances the caller observes.
 */
internal class RelationshipHandbookScreenContent(
    private val textMeasurer: TextMeasurer,
    private val accountUiKey: String,
    private val stateDelegate: State<RelationshipHandbookUiState>,
    private val viewModel: RelationshipHandbookViewModel,
    private val journalEntrySessionDelegate: MutableIntState,
    private val currentAccountId: String,
    private val normalizedRelationshipSpaceId: String?,
    private val handnoteRepository: SharedJournalRepository,
    private val recentHandnoteTextStyleDelegate: MutableState<JournalRecentTextStyle>,
    private val retainedHandnotePage: HandnotePageRetention,
    private val handnoteBookPageCountDelegate: MutableIntState,
    private val journalBoundaryCommitterDelegate: MutableState<(suspend () -> Unit)?>,
    private val onBackGestureAvailabilityChanged: (Boolean) -> Unit,
    private val onBack: () -> Unit,
    private val backDispatcher: MobileShellBackDispatcher?,
    private val contentLoading: Boolean,
    private val contentErrorMessage: String?,
    private val scope: CoroutineScope,
    private val journalEntryRequestDelegate: MutableIntState,
    private val journalBoundaryCommitInFlightDelegate: MutableState<Boolean>,
    private val isActiveSurface: Boolean,
) {

  /**
   * Takes the BoxWithConstraintsScope so that maxWidth and maxHeight drive the text width, the
   * line grid and the pagination below.
   */
  @Composable
  operator fun invoke(
      boxWithConstraints: BoxWithConstraintsScope,
  ) {
    with(boxWithConstraints) {
      val density = LocalDensity.current
      // Subtracts the page padding on both sides, xl4 on both sides, md, xs and the marker slot,
      // then rounds to pixels and floors the result at 1. That floor keeps Constraints(maxWidth)
      // positive even when the deductions equal or exceed maxWidth; for example, a total at or
      // above the width yields 1px.
      val contentWidthPx = with(density) {
        (
            maxWidth -
                (ListenBondSpacing.pageHorizontal * 2) -
                (ListenBondSpacing.xl4 * 2) -
                ListenBondSpacing.md -
                ListenBondSpacing.xs -
            notebookMarkerSlot
        ).roundToPx().coerceAtLeast(1)
      }
      // Recomputed only when the measurer, box size or density changes. contentWidthPx is not a
      // key, but it is derived from maxWidth and density, which are.
      val paperLayoutMetrics = remember(
          textMeasurer,
          maxWidth,
          maxHeight,
          density,
      ) {
        val textHeights = listOf(
            notebookEntryTextStyle,
            notebookPromptTextStyle,
            notebookMetaTextStyle,
        ).map { style ->
          textMeasurer.measure(
              text = AnnotatedString("汉Ag"),
              style = style,
              constraints = Constraints(maxWidth = contentWidthPx),
          )
        }
        // The ruled grid is sized from sample text measured in every notebook style.
        val measuredBaseline = textHeights.first().getLineBaseline(0)
        // The line bottom is the maximum over all three styles so the tallest style fits one rule,
        // while the baseline comes from the first (entry) style.
        val measuredLineHeight = textHeights.maxOf { it.getLineBottom(0) }
        // The available height is the box height minus the top xs padding, the bottom page padding
        // and the tab strip height, matching the Column padding and the BookTabStrip below. The
        // insets reserve space for the header and the footer.
        calculatePaperLayoutMetrics(
            measuredBaselinePx = measuredBaseline,
            measuredLineBottomPx = measuredLineHeight,
            availableHeightPx = with(density) {
              (
                  maxHeight -
                      ListenBondSpacing.xs -
                      ListenBondSpacing.pageBottom -
                      notebookTabStripHeight
              ).toPx()
            },
            topInsetPx = with(density) {
              (ListenBondSpacing.xl2 + notebookHeaderHeight + ListenBondSpacing.md).toPx()
            },
            bottomInsetPx = with(density) {
              (ListenBondSpacing.xl2 + notebookFooterHeight + ListenBondSpacing.sm).toPx()
            },
            clearancePx = with(density) { notebookRuleClearance.toPx() },
        )
      }
      // Keyed by measurer, width and line slots, so a change in any of them drops all earlier
      // cached section pagination.
      val paginationCache = remember(
          textMeasurer,
          contentWidthPx,
          paperLayoutMetrics.availableLineSlots,
      ) {
        NotebookSectionPaginationCache()
      }
      // Passed into buildNotebookPages together with the cache. Unlike the cache keys, it also
      // includes linePitchPx and fontScale.
      val paginationLayoutRevision = remember(
          contentWidthPx,
          paperLayoutMetrics.linePitchPx,
          paperLayoutMetrics.availableLineSlots,
          density.fontScale,
      ) {
        notebookPaginationLayoutRevision(
            textWidthPx = contentWidthPx,
            linePitchPx = paperLayoutMetrics.linePitchPx,
            availableLineSlots = paperLayoutMetrics.availableLineSlots,
            fontScale = density.fontScale,
        )
      }
      // Reading stateDelegate.value here subscribes this composition to UI state changes.
      val uiState = stateDelegate.value
      // The coroutine launched on a tab tap reads this after the commit finishes, so it sees the
      // latest isActiveSurface instead of the value captured at the tap.
      val isActiveSurfaceState = rememberUpdatedState(isActiveSurface)
      // Pages are rebuilt only when one of these keys changes, so a state field left out of this
      // list will not trigger repagination.
      val pages = remember(
          uiState.snapshot.currentAccountId,
          uiState.snapshot.manualPageId,
          uiState.snapshot.manualPageTitle,
          uiState.snapshot.manualEntries,
          uiState.snapshot.preferencePageId,
          uiState.snapshot.preferencePageTitle,
          uiState.snapshot.preferenceEntries,
          uiState.snapshot.wishPageId,
          uiState.snapshot.wishPageTitle,
          uiState.snapshot.wishEntries,
          uiState.snapshot.wishDeletionTombstones,
          uiState.currentPage,
          uiState.manualDraftText,
          uiState.preferenceDraftText,
          uiState.preferencePromptSeed,
          uiState.wishDraftText,
          uiState.editingText,
          uiState.expandedEntryId,
          uiState.editingEntryId,
          uiState.editingKind,
          uiState.editingCursorOffset,
          contentWidthPx,
          textMeasurer,
          paperLayoutMetrics.availableLineSlots,
          paginationCache,
          paginationLayoutRevision,
      ) {
        // Reads stateDelegate.value, which is the same value as uiState within this composition.
        // Each callback forwards to the view model, directly or through a small wrapper.
        buildNotebookPages(
            state = stateDelegate.value,
            textMeasurer = textMeasurer,
            textWidthPx = contentWidthPx,
            onToggleExpanded = ToggleExpandedRef(viewModel),
            onStartManualEdit = viewModel::startManualEdit,
            onDeleteManualEntry = viewModel::deleteManualEntry,
            onMoveManualEntry = viewModel::moveManualEntry,
            onStartPreferenceEdit = viewModel::startPreferenceEdit,
            onDeletePreferenceEntry = viewModel::deletePreferenceEntry,
            onMovePreferenceEntry = viewModel::movePreferenceEntry,
            onStartWishEdit = viewModel::startWishEdit,
            onMoveWish = viewModel::moveWish,
            onApproveWish = ApproveWishRef(viewModel),
            onDeletePendingWish = WithdrawWishProposalRef(viewModel),
            onRequestWishCompletion = RequestWishCompletionRef(viewModel),
            onConfirmWishCompletion = ConfirmWishCompletionRef(viewModel),
            onCancelWishCompletion = CancelWishCompletionRef(viewModel),
            onRequestWishDeletion = RequestWishDeletionRef(viewModel),
            onWithdrawWishDeletion = WithdrawWishDeletionRef(viewModel),
            onConfirmWishDeletion = ConfirmWishDeletionRef(viewModel),
            onCancelWishDeletion = CancelWishDeletionRef(viewModel),
            onManualDraftChanged = viewModel::updateManualDraftText,
            onSubmitManualDraft = viewModel::submitManualDraft,
            onPreferenceDraftChanged = viewModel::updatePreferenceDraftText,
            onSubmitPreferenceDraft = viewModel::submitPreferenceDraft,
            onWishDraftChanged = viewModel::updateWishDraftText,
            onSubmitWishDraft = viewModel::submitWishDraft,
            onEditingChanged = viewModel::updateEditingText,
            onSubmitEditing = viewModel::submitEditing,
            onCancelEditing = viewModel::cancelEditing,
            lineCapacity = paperLayoutMetrics.availableLineSlots,
            paginationLayoutRevision = paginationLayoutRevision,
            sectionPaginationCache = paginationCache,
        )
      }
      // Falls back to an empty key when there are no pages.
      val initialLeafKey = pages.firstOrNull()?.stableKey.orEmpty()
      // Changing the account key or the journal session counter resets the saved leaf to the first
      // page's key. Otherwise the key survives recreation.
      val currentLeafKey = rememberSaveable(
          accountUiKey,
          journalEntrySessionDelegate.intValue,
          init = CurrentLeafKeyState(initialLeafKey),
      )
      var leafKey by currentLeafKey
      // Uses the saved key's position and falls back to 0 when the key is not found. Flooring
      // lastIndex at 0 keeps coerceIn valid for an empty list, where lastIndex is -1, giving index
      // 0.
      val leafIndex = (pages.indexOfFirst { it.stableKey == leafKey }
          .takeIf { it >= 0 }
          ?: 0)
          .coerceIn(0, pages.lastIndex.coerceAtLeast(0))
      // With no pages, an empty page for the current section is shown so NotebookPaper still has
      // something to render.
      val leafPage = pages.getOrElse(leafIndex) {
        NotebookRenderedPage(
            section = uiState.currentPage,
            items = emptyList(),
        )
      }
      // Compares sections and keys only. journalSectionPages and the realignment effect re-run
      // when the leaf order or keys change, not when only page contents change.
      val pageSequenceSignature = remember(pages) {
        pages.map { it.section to it.stableKey }
      }
      // Groups leaves by journal book section in first-appearance order and drops those that map
      // to null. This gives the journal host each section's ordered leaf keys.
      val journalSectionPages = remember(pageSequenceSignature) {
        pages.groupBy { it.section.toJournalBookSection() }
            .mapNotNull { (section, sectionPages) ->
              section?.let { JournalBookSectionPages(it, sectionPages.map { page -> page.stableKey }) }
            }
      }
      // Ignores an out-of-range index. selectPage is called only when the leaf's section differs
      // from the current page, so staying within a section does not reselect it.
      fun openLeafPage(pageIndex: Int) {
        val nextKey = pages.getOrNull(pageIndex)?.stableKey ?: return
        leafKey = nextKey
        pages.getOrNull(pageIndex)?.section?.let { pageKey ->
          if (pageKey != stateDelegate.value.currentPage) {
            viewModel.selectPage(pageKey)
          }
        }
      }
      // 0 when no leaf belongs to the current section.
      val currentSectionIndex = pages.indexOfFirst { it.section == uiState.currentPage }
          .takeIf { it >= 0 }
          ?: 0

      // Realign the shown leaf with the current section when the pages change or the saved leaf disappears.
      LaunchedEffect(pageSequenceSignature, uiState.currentPage, leafKey) {
        // pages here is the list captured when the effect launched, which the signature key keeps
        // current.
        val leafMissing = pages.none { it.stableKey == leafKey }
        // Also realigns when the view model has switched sections and the shown leaf still belongs
        // to the old one: the view jumps to the first leaf of the new section.
        if (leafMissing || leafPage.section != stateDelegate.value.currentPage) {
          pages.getOrNull(currentSectionIndex)?.stableKey?.let { leafKey = it }
        }
      }

      Column(
          modifier = Modifier
              .fillMaxSize()
              .padding(
                  start = ListenBondSpacing.pageHorizontal,
                  top = ListenBondSpacing.xs,
                  end = ListenBondSpacing.pageHorizontal,
                  bottom = ListenBondSpacing.pageBottom,
              ),
      ) {
        // Apart from CUSTOM, the highlighted tab follows the leaf actually shown rather than
        // uiState.currentPage.
        BookTabStrip(
            visiblePages = uiState.visiblePages,
            selectedPage = if (uiState.currentPage == RelationshipHandbookPageKey.CUSTOM) {
              RelationshipHandbookPageKey.CUSTOM
            } else {
              leafPage.section
            },
            onSelectPage = { page ->
              val committer = journalBoundaryCommitterDelegate.value
              if (committer != null && journalEntryRequestDelegate.intValue > 0) {
                // Commit pending journal text before switching tabs; a failed commit keeps the current page.
                if (journalBoundaryCommitInFlightDelegate.value) return@BookTabStrip
                // Set before launching so a second tap during the commit returns early. It is
                // cleared on both success and failure.
                journalBoundaryCommitInFlightDelegate.value = true
                scope.launch {
                  // runCatching catches every Throwable, including cancellation, so the in-flight
                  // flag is cleared on any failure.
                  runCatching { committer() }
                      .onSuccess {
                        journalBoundaryCommitInFlightDelegate.value = false
                        // Navigation is skipped if this surface stopped being active while the
                        // commit was suspended.
                        if (isActiveSurfaceState.value) {
                          if (page == RelationshipHandbookPageKey.CUSTOM) {
                            // Raising the counter is passed to the journal host as entryRequest. A
                            // positive count is also what makes later tab taps consult the
                            // committer.
                            journalEntryRequestDelegate.intValue += 1
                            viewModel.selectPage(RelationshipHandbookPageKey.CUSTOM)
                          } else {
                            // A section with no leaf maps to index 0.
                            openLeafPage(pages.indexOfFirst { it.section == page }.coerceAtLeast(0))
                          }
                        }
                      }
                      .onFailure {
                        journalBoundaryCommitInFlightDelegate.value = false
                      }
                }
              } else if (page == RelationshipHandbookPageKey.CUSTOM) {
                // Same navigation without a commit, used when no committer is registered or no
                // journal entry has been requested yet.
                journalEntryRequestDelegate.intValue += 1
                viewModel.selectPage(RelationshipHandbookPageKey.CUSTOM)
              } else {
                openLeafPage(pages.indexOfFirst { it.section == page }.coerceAtLeast(0))
              }
            },
        )
        if (uiState.currentPage == RelationshipHandbookPageKey.CUSTOM) {
          // Merges the explicit account id with the one in the snapshot.
          val journalAccountId = resolveRelationshipJournalAccountId(
              explicitAccountId = currentAccountId,
              snapshotAccountId = uiState.snapshot.currentAccountId,
          )
          // The host gets the retained page both as a current value and as a getter; a null page
          // clears the retention. It writes its committer and page count into the delegates this
          // class reads for tab switching and page totals.
          RelationshipJournalHost(
              repository = handnoteRepository,
              relationshipSpaceId = normalizedRelationshipSpaceId,
              currentAccountId = journalAccountId,
              entryRequest = journalEntryRequestDelegate.intValue,
              recentTextStyle = recentHandnoteTextStyleDelegate.value,
              onRecentTextStyleChanged = RecentTextStyleSetter(recentHandnoteTextStyleDelegate),
              retainedPage = retainedHandnotePage.snapshot(),
              retainedPageSnapshot = retainedHandnotePage::snapshot,
              onRetainedPageChanged = { page ->
                if (page == null) retainedHandnotePage.clear() else retainedHandnotePage.update(page)
              },
              structuredSections = journalSectionPages,
              onBookPageCountChanged = BookPageCountUpdater(handnoteBookPageCountDelegate),
              onBoundaryCommitterChanged = { committer ->
                journalBoundaryCommitterDelegate.value = committer
              },
              onPreviousBookPage = OpenLastLeafPage(pages, viewModel, currentLeafKey, stateDelegate),
              onBackGestureAvailabilityChanged = onBackGestureAvailabilityChanged,
              onBack = onBack,
              backDispatcher = backDispatcher,
              modifier = Modifier.weight(1f),
          )
        } else {
          // Page numbers are 1-based and the total adds the journal's pages: 3 leaves plus 2
          // journal pages with leafIndex 2 shows page 3 of 5. Next stays enabled on the last leaf
          // whenever the CUSTOM tab is visible, and LeafPageAdvance receives the entry request
          // counter.
          NotebookPaper(
              key = leafPage.section,
              pageIndex = leafIndex + 1,
              totalPages = pages.size.coerceAtLeast(1) + handnoteBookPageCountDelegate.intValue,
              loading = contentLoading,
              saving = uiState.saving,
              errorMessage = contentErrorMessage,
              canGoPrevious = leafIndex > 0,
              canGoNext = leafIndex < pages.lastIndex ||
                  RelationshipHandbookPageKey.CUSTOM in uiState.visiblePages,
              onPrevious = OpenPreviousLeafPage(leafIndex, pages, viewModel, currentLeafKey, stateDelegate),
              onNext = LeafPageAdvance(leafIndex, pages, viewModel, currentLeafKey, stateDelegate, journalEntryRequestDelegate),
              onBackgroundTap = SubmitEditingRef(viewModel),
              onRetry = ReloadAction(viewModel),
              metrics = paperLayoutMetrics,
              modifier = Modifier.weight(1f),
          ) {
            // Renders the chosen leaf and reads UI state through the delegate.
            NotebookPageContentComposable(
                currentLeafPage = leafPage,
                paperLayoutMetrics = paperLayoutMetrics,
                textMeasurer = textMeasurer,
                state = stateDelegate,
            ).invoke()
          }
        }
      }
    }
  }
}
