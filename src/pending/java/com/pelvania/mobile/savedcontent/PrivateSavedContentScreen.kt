package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.LocalMobileSurfaceActive

@Composable
fun PrivateSavedContentRoute(
    kind: PrivateSavedContentKind,
    accountId: String?,
    modifier: Modifier = Modifier,
    initialItemId: String? = null,
    detailItemId: String? = null,
    onDetailRouteRequested: ((String) -> Boolean)? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    currentDisplayName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyDisplayName: String? = null,
    counterpartyAvatarUrl: String? = null,
    aiNoteLoader: (suspend (String) -> PrivateSavedContentAiNoteUiState)? = null,
) {
    val context = LocalContext.current
    val isMobileSurfaceActive = LocalMobileSurfaceActive.current
    // Keyed per account, kind and initial item so each combination gets its own ViewModel instance.
    val viewModelKey = privateSavedContentViewModelKey(accountId, kind, initialItemId)
    val factory = PrivateSavedContentViewModel.factory(context, kind)
    // The factory is consulted only when no ViewModel exists yet for this key in the current
    // store, so a changed kind or context takes effect only through a new key.
    val viewModel: PrivateSavedContentViewModel = viewModel(key = viewModelKey, factory = factory)

    // Arguments are positional, and several are nullable Strings, so reordering the screen's
    // parameters would silently swap values rather than fail to compile.
    PrivateSavedContentScreen(
        viewModel,
        kind,
        modifier,
        accountId,
        initialItemId,
        detailItemId,
        isMobileSurfaceActive,
        onDetailRouteRequested,
        onDetailVisibilityChanged,
        currentDisplayName,
        currentAvatarUrl,
        counterpartyDisplayName,
        counterpartyAvatarUrl,
        aiNoteLoader,
    )
}
