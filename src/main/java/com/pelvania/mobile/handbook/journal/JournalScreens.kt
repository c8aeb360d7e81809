/*
 * Supplies the confirm and cancel actions of a page-deletion confirmation. Confirming closes the
 * confirmation and deletes the current page through the repository in a coroutine, while
 * cancelling only closes it. Both share deletingPage, which disables them while a delete runs.
 * Feedback and navigation after the delete happen only while latestSurfaceActive is true.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.app.ListenBondTextAction
import com.pelvania.mobile.releaseUiFailureMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DeletePageConfirmAction(
    scope: CoroutineScope,
    deletingPage: MutableState<Boolean>,
    currentPage: MutableState<JournalPage>,
    showDeletePageConfirmation: MutableState<Boolean>,
    latestSurfaceActive: State<Boolean>,
    embeddedInNotebook: Boolean,
    onDeleted: (String) -> Unit,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    repository: SharedJournalRepository,
    currentAccountId: String,
) {
    ListenBondTextAction(
        onClick = {
            if (!deletingPage.value) {
                // Reading the page before launching ties the delete and the id later passed to
                // onDeleted to the page shown at click time.
                val page = currentPage.value
                val deletedPageId = page.id
                // Setting the flag before launch blocks a second tap, since both the guard above
                // and enabled read it.
                deletingPage.value = true
                showDeletePageConfirmation.value = false
                scope.launch {
                    try {
                        val result = runCatching {
                            repository.deletePage(
                                page = page,
                                currentAccountId = currentAccountId,
                            )
                        }.getOrElse { error ->
                            if (error is CancellationException) throw error
                            // Cancellation is rethrown so it still propagates. Other failures show
                            // a snackbar only if the surface is active, then return without
                            // navigating.
                            if (latestSurfaceActive.value) {
                                snackbarHostState.showSnackbar(releaseUiFailureMessage(error, "页面删除失败，页面内容仍保留。"))
                            }
                            return@launch
                        }
                        if (!latestSurfaceActive.value) return@launch
                        journalDeleteResultMessage(result)?.let { snackbarHostState.showSnackbar(it) }
                        // Checked again because showSnackbar suspends until the message goes away,
                        // and the surface may become inactive meanwhile.
                        if (!latestSurfaceActive.value) return@launch
                        if (embeddedInNotebook) onDeleted(deletedPageId) else onBack()
                    } finally {
                        // Clearing this in finally resets it after success, failure, early return
                        // or cancellation.
                        deletingPage.value = false
                    }
                }
            }
        },
        enabled = !deletingPage.value,
        requestDismiss = true,
    ) {
        Text(
            text = if (deletingPage.value) "删除中" else "确认删除",
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
internal fun DeletePageButton(
    showDeletePageConfirmation: MutableState<Boolean>,
    deletingPage: MutableState<Boolean>,
) {
    // Closes the confirmation without deleting and is disabled while a delete is running.
    TextButton(
        onClick = { showDeletePageConfirmation.value = false },
        enabled = !deletingPage.value,
    ) {
        Text("取消")
    }
}
