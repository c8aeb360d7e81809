package com.pelvania.mobile.savedcontent

// Closes the detail view only once the item is gone from the list and no error was reported.
internal suspend fun deletePrivateSavedContentItem(
    viewModel: PrivateSavedContentViewModel,
    selectedItem: PrivateSavedContentItem,
    closeDetail: () -> Unit,
) {
    // Wait for the delete job so the state read below shows its outcome.
    viewModel.delete(selectedItem.id).join()
    val state = viewModel.state.value
    // Still listed: keep the detail open.
    if (state.items.any { item -> item.id == selectedItem.id }) {
        return
    }
    if (state.errorMessage == null) {
        closeDetail()
    }
}
