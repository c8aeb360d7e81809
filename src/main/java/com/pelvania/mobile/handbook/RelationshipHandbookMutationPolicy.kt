package com.pelvania.mobile.handbook

// Keeps the first three fields, sets the fourth and fifth flags to true and clears the sixth field.
internal fun RelationshipHandbookUiState.beginRelationshipHandbookMutation(): RelationshipHandbookUiState =
    if (saving) this else copy(component1(), component2(), component3(), true, true, null)

/**
 * Results from any other generation are dropped; only an exact generation match is applied.
 */
internal fun shouldApplyRelationshipHandbookMutation(
    operationGeneration: Long,
    currentGeneration: Long,
): Boolean = operationGeneration == currentGeneration
