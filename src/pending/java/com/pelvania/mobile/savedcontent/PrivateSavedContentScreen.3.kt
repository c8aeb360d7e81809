package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSpacing

/**
 * Favorites and notes open a detail view. Of these, only notes also show the AI note.
 */
fun shouldShowPrivateSavedContentDetail(kind: PrivateSavedContentKind): Boolean =
    kind == PrivateSavedContentKind.FAVORITES || kind == PrivateSavedContentKind.NOTES

fun shouldShowPrivateSavedContentAiNote(kind: PrivateSavedContentKind): Boolean =
    kind == PrivateSavedContentKind.NOTES

// Builds a view-model key from the trimmed account (or "signed-out"), the kind and the trimmed initial item id.
fun privateSavedContentViewModelKey(
    accountId: String?,
    kind: PrivateSavedContentKind,
    initialItemId: String?,
): String {
    // A null, empty or blank account id all become "signed-out", so they share one key.
    val account = accountId?.trim().orEmpty().ifEmpty { "signed-out" }
    val itemId = initialItemId?.trim().orEmpty()
    // Example: accountId " a1 ", kind NOTES, initialItemId null gives "private-saved|a1|NOTES|".
    // The empty item id still leaves a trailing separator.
    return listOf("private-saved", account, kind.name, itemId).joinToString("|")
}

// Only end-to-start swipes (and settling back) are accepted.
fun shouldConfirmPrivateSavedContentDismiss(value: SwipeToDismissBoxValue): Boolean =
    when (value) {
        SwipeToDismissBoxValue.StartToEnd -> false
        // Accepting EndToStart only leaves the row swiped open to show the delete button. Nothing
        // is deleted until that button is tapped.
        SwipeToDismissBoxValue.EndToStart, SwipeToDismissBoxValue.Settled -> true
    }

@Composable
internal fun PrivateSavedContentSwipeRow(
    item: PrivateSavedContentItem,
    isDeleting: Boolean,
    isRetrying: Boolean,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    onOpen: () -> Unit,
) {
    val swipeState =
        rememberSwipeToDismissBoxState(
            confirmValueChange = ::shouldConfirmPrivateSavedContentDismiss,
        )
    SwipeToDismissBox(
        state = swipeState,
        modifier = Modifier.fillMaxWidth(),
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
        backgroundContent = {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .padding(horizontal = ListenBondSpacing.xl3),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Button(
                    onClick = onDelete,
                    enabled = !isDeleting && !isRetrying,
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                ) {
                    privateSavedContentDeleteLabel(isDeleting)
                }
            }
        },
    ) {
        PrivateSavedContentCard(
            item,
            isDeleting,
            isRetrying,
            onRetry,
            onOpen,
        )
    }
}
