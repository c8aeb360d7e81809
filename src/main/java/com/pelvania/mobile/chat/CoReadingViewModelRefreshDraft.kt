/*
 * Refreshes one draft by id through the repository, then stores the returned snapshot and clears
 * the busy, error and processing fields.
 */
package com.pelvania.mobile.chat

internal class CoReadingViewModelRefreshDraft(
    private val model: CoReadingViewModel,
    private val normalizedDraftId: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        val snapshot = model.repository.refreshDraft(normalizedDraftId)
        model._state.value = model._state.value.copy(
            snapshot = snapshot,
            busy = false,
            actionErrorMessage = null,
            processingMessage = null
        )
    }
}
