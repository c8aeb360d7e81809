/*
 * Pure helpers for the handbook screen's state: one adopts an accepted optimistic snapshot and
 * clears saving and error, the other keeps a draft edited since it was submitted.
 */
@file:JvmName("RelationshipHandbookViewModelKt")

package com.pelvania.mobile.handbook

private const val HANDBOOK_SILENT_REFRESH_DEBOUNCE_MS = 1_500L

fun stateAfterLocalRelationshipMutationAccepted(
    state: RelationshipHandbookUiState,
    optimisticSnapshot: RelationshipHandbookSnapshot,
): RelationshipHandbookUiState = state.copy(
    saving = false,
    errorMessage = null,
    snapshot = optimisticSnapshot,
)

fun preserveUnsubmittedStructuredDraft(
    currentText: String,
    submittedText: String,
): String = when (currentText) {
    // The draft is cleared only when unchanged, so with "ab" submitted and "abc" current, "abc" is
    // returned.
    submittedText -> ""
    else -> currentText
}
