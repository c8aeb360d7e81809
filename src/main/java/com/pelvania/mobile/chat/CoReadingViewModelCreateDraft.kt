/*
 * Asks the repository to create a draft from the given entry source, then stores the returned
 * snapshot and clears the busy, error and processing fields.
 */
package com.pelvania.mobile.chat

internal class CoReadingViewModelCreateDraft(
    private val model: CoReadingViewModel,
    private val entrySource: CoReadingEntrySource
) : suspend () -> Unit {
    override suspend fun invoke() {
        val snapshot = model.repository.createDraft(
            entrySource = entrySource
        )
        model._state.value = model._state.value.copy(
            snapshot = snapshot,
            busy = false,
            actionErrorMessage = null,
            processingMessage = null
        )
    }
}
