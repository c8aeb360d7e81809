package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

// Wires the saved-content view model state, the detail panel and the AI note sheet together.
@Composable
fun PrivateSavedContentScreen(
    viewModel: PrivateSavedContentViewModel,
    kind: PrivateSavedContentKind,
    modifier: Modifier = Modifier,
    accountId: String? = null,
    initialItemId: String? = null,
    detailItemId: String? = null,
    isActiveSurface: Boolean = true,
    onDetailRouteRequested: ((String?) -> Boolean)? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = {},
    currentDisplayName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyDisplayName: String? = null,
    counterpartyAvatarUrl: String? = null,
    aiNoteLoader: (suspend (String) -> PrivateSavedContentAiNoteUiState)? = null
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Blank or whitespace-only ids count as no id, so they never open a detail.
    val normalizedInitialItemId = initialItemId?.trim()?.takeIf { it.isNotEmpty() }
    val normalizedDetailItemId = detailItemId?.trim()?.takeIf { it.isNotEmpty() }
    // A non-null route callback hands the detail selection to the caller: detailItemId then
    // decides what is shown, and the local selectedItemId is ignored.
    val shellOwnsDetailRoute = onDetailRouteRequested != null
    val shouldShowDetail = shouldShowPrivateSavedContentDetail(kind)
    val shouldShowAiNote = shouldShowPrivateSavedContentAiNote(kind)
    // Keyed by account and kind, so switching either drops the saved selection and the consumed
    // initial-item marker.
    var selectedItemId by rememberSaveable(accountId, kind) { mutableStateOf<String?>(null) }
    var consumedInitialItemId by rememberSaveable(accountId, kind) { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val effectiveSelectedItemId = if (shellOwnsDetailRoute) {
        normalizedDetailItemId
    } else {
        selectedItemId
    }
    val detailEnabled = shouldShowDetail && effectiveSelectedItemId != null
    val aiNoteDetailVisible = shouldShowAiNote && detailEnabled
    val aiNoteSheetState = if (shouldShowAiNote) rememberAiNoteSheetState(accountId) else null
    val closeDetail = {
        if (shellOwnsDetailRoute) {
            onDetailRouteRequested?.invoke(null)
        } else {
            selectedItemId = null
        }
        Unit
    }
    // Back collapses an expanded AI note sheet first; only a second back closes the detail.
    val handleBack = {
        val sheetState = aiNoteSheetState
        if (aiNoteDetailVisible && sheetState != null && sheetState.isExpanded) {
            coroutineScope.launch {
                collapseAiNoteSheet(sheetState)
            }
        } else {
            closeDetail()
        }
        Unit
    }
    // A new initial-item target clears the previous selection and marker so the effect below can
    // select it. If detail is hidden or there is no target, both are cleared.
    LaunchedEffect(accountId, normalizedInitialItemId, kind) {
        if (shellOwnsDetailRoute) return@LaunchedEffect
        val targetItemId = normalizedInitialItemId
        if (shouldShowDetail && targetItemId != null) {
            if (targetItemId != consumedInitialItemId) {
                selectedItemId = null
                consumedInitialItemId = null
            }
        } else {
            selectedItemId = null
            consumedInitialItemId = null
        }
    }
    // Only the active surface triggers a load, so an inactive surface reloads once it becomes
    // active.
    LaunchedEffect(viewModel, kind, initialItemId, isActiveSurface) {
        if (!shouldRunPrivateSavedContentRouteEffects(isActiveSurface)) {
            return@LaunchedEffect
        }
        viewModel.load(initialItemId)
    }
    LaunchedEffect(
        normalizedInitialItemId,
        kind,
        state.loading,
        state.items,
        isActiveSurface
    ) {
        if (shellOwnsDetailRoute) return@LaunchedEffect
        // Opens the initial item at most once per target, and only after loading settles. It does
        // nothing if the view model reported that id as missing or the id appears in neither items
        // nor detailItems.
        val targetItemId = normalizedInitialItemId ?: return@LaunchedEffect
        if (!shouldShowDetail || !isActiveSurface || state.loading) return@LaunchedEffect
        if (
            targetItemId != consumedInitialItemId &&
            state.missingItemId != normalizedInitialItemId
        ) {
            if (state.items.any { item -> item.id == targetItemId }) {
                selectedItemId = normalizedInitialItemId
                consumedInitialItemId = normalizedInitialItemId
            } else if (state.detailItems.containsKey(normalizedInitialItemId)) {
                selectedItemId = normalizedInitialItemId
                consumedInitialItemId = normalizedInitialItemId
            }
        }
    }
    val effectiveSelectedId = effectiveSelectedItemId
    val shouldLoadSelectedDetail = shouldShowDetail && isActiveSurface
    // Fetches the detail each time the selection changes while the surface is active.
    LaunchedEffect(
        effectiveSelectedId,
        isActiveSurface,
        kind,
        viewModel
    ) {
        if (!shouldLoadSelectedDetail || effectiveSelectedId == null) return@LaunchedEffect
        viewModel.loadDetail(effectiveSelectedId)
    }
    // Visibility is reported only from the active surface, so an inactive surface cannot override
    // the active one.
    LaunchedEffect(isActiveSurface, detailEnabled, kind) {
        if (!isActiveSurface || !shouldShowDetail) return@LaunchedEffect
        onDetailVisibilityChanged(detailEnabled)
    }
    val selectedItem = effectiveSelectedId?.let { itemId ->
        state.items.firstOrNull { item -> item.id == itemId }
            ?: state.detailItems[itemId]
    }
    val selectedDetailItem = effectiveSelectedId?.let { itemId -> state.detailItems[itemId] }
    LaunchedEffect(
        effectiveSelectedId,
        state.loading,
        state.items,
        state.detailItems,
        state.missingItemId,
        state.errorMessage
    ) {
        val itemId = effectiveSelectedId ?: return@LaunchedEffect
        // Closes a selection that cannot be resolved once loading is done and the state is
        // conclusive: a non-empty list, the id reported missing, an error, or a detailItems key
        // whose entry resolves to nothing. An empty list with no error keeps waiting.
        if (!state.loading &&
            selectedItem == null &&
            (
                state.items.isNotEmpty() ||
                    state.missingItemId == itemId ||
                    state.errorMessage != null ||
                    state.detailItems.containsKey(itemId)
                )
        ) {
            closeDetail()
        }
    }
    // The full detail needs both the resolved item and its loaded detail. The next two branches
    // show a loading screen titled from the item, or a generic title when the item is not yet
    // known.
    if (detailEnabled && selectedItem != null && selectedDetailItem != null) {
        PrivateSavedContentDetailContent(
            item = selectedDetailItem,
            state = state,
            accountId = accountId,
            currentDisplayName = currentDisplayName,
            currentAvatarUrl = currentAvatarUrl,
            counterpartyDisplayName = counterpartyDisplayName,
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            shouldShowAiNote = shouldShowAiNote,
            aiNoteSheetState = aiNoteSheetState,
            aiNoteLoader = aiNoteLoader,
            onBack = handleBack,
            onDelete = {
                coroutineScope.launch {
                    // Waits for the delete job so the detail closes only after deletion finishes.
                    viewModel.delete(selectedItem.id).join()
                    closeDetail()
                }
            },
            onRetry = { viewModel.retry(selectedItem.id) },
            modifier = modifier
        )
        return
    }
    if (detailEnabled && selectedItem != null) {
        PrivateSavedContentDetailLoadingContent(
            title = privateSavedContentDetailTitle(selectedItem),
            kind = selectedItem.kind,
            loading = state.detailLoadingItemIds.contains(selectedItem.id),
            errorMessage = state.errorMessage,
            onClose = closeDetail,
            onRetry = { viewModel.loadDetail(selectedItem.id) },
            modifier = modifier
        )
        return
    }
    if (detailEnabled) {
        PrivateSavedContentDetailLoadingContent(
            title = if (kind == PrivateSavedContentKind.NOTES) "小记详情" else "收藏详情",
            kind = kind,
            loading = state.loading || state.detailLoadingItemIds.contains(effectiveSelectedItemId),
            errorMessage = state.errorMessage,
            onClose = closeDetail,
            onRetry = {
                effectiveSelectedItemId?.let { viewModel.loadDetail(it) }
            },
            modifier = modifier
        )
        return
    }
    PrivateSavedContentContent(
        state = state,
        kind = kind,
        accountId = accountId,
        onRetry = { viewModel.load(initialItemId) },
        onDelete = { itemId -> viewModel.delete(itemId) },
        onItemRetry = { itemId -> viewModel.retry(itemId) },
        onItemSelected = { itemId ->
            if (isActiveSurface) {
                // Taps on an inactive surface are ignored.
                if (shellOwnsDetailRoute) {
                    onDetailRouteRequested?.invoke(itemId)
                } else {
                    selectedItemId = itemId
                }
            }
        },
        initialItemId = initialItemId,
        isActiveSurface = isActiveSurface,
        modifier = modifier
    )
}
