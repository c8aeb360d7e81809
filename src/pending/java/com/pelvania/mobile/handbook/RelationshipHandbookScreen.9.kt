package com.pelvania.mobile.handbook

import androidx.compose.ui.text.TextMeasurer

// Builds the paginated notebook pages for each visible section, using the cache and the section builders.
private fun buildNotebookPages(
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
    // CUSTOM is dropped here and gets no notebook pages.
    val visibleSections = handbookVisiblePages(state.snapshot)
        .filterNot { it == RelationshipHandbookPageKey.CUSTOM }
    // Pages are concatenated in the order of visibleSections, which sets the order of sections in
    // the notebook.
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

                // Never reached because CUSTOM is filtered out above; the branch keeps the `when`
                // complete, since its result is used as a value.
                RelationshipHandbookPageKey.CUSTOM -> emptyList()
            }
            // Each section is paginated on its own, so a page never mixes items from two sections.
            paginateNotebookItems(section, items, lineCapacity)
        }
    }
    // When no section yields a page (no visible sections, or all paginate to nothing), return one
    // empty page for the current page so callers always get at least one page.
    return if (rendered.isEmpty()) {
        listOf(NotebookRenderedPage(state.currentPage, emptyList()))
    } else {
        rendered
    }
}
