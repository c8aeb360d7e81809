@file:JvmName("RelationshipHandbookViewModelKt")

package com.pelvania.mobile.handbook

private const val HANDBOOK_SILENT_REFRESH_DEBOUNCE_MS = 1_500L

fun stateAfterLocalRelationshipMutationAccepted(
    state: RelationshipHandbookUiState,
    optimisticSnapshot: RelationshipHandbookSnapshot,
): RelationshipHandbookUiState = state.copy(
    activeEditor = null,
    pendingEdit = null,
    isSaving = false,
    hasLocalChanges = true,
    conflictSnapshot = null,
    errorMessage = null,
    localMessageFlash = null,
    promptDraft = "",
    snapshot = optimisticSnapshot,
)

fun preserveUnsubmittedStructuredDraft(
    currentDraft: String,
    submittedDraft: String,
): String = when (currentDraft) {
    // Empties only a draft still equal to what was submitted, e.g. "hi" against "hi"; text changed
    // since submission is kept.
    submittedDraft -> ""
    else -> currentDraft
}
