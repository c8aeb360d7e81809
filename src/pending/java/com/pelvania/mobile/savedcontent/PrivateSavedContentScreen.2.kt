package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * Renders one saved-content list (notes or favourites) with the header, an optional notice, and
 * one of four bodies: spinner, error, missing-item, empty, or the list.
 */
@Composable
private fun PrivateSavedContentContent(
    state: PrivateSavedContentUiState,
    kind: PrivateSavedContentKind,
    accountId: String,
    onRetryLoad: () -> Unit,
    onDelete: (String) -> Unit,
    onRetry: (String) -> Unit,
    onOpenItem: (String) -> Unit,
    initialItemId: String,
    isActiveSurface: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    // Keyed by account and kind, so switching either starts at the top instead of reusing another
    // list's scroll offset. The saver keeps the position across configuration changes.
    val listState = rememberSaveable(accountId, kind, saver = LazyListState.Saver) { LazyListState() }
    // Only the presence of missingItemId matters here; the id itself never appears in the text.
    val missingItemMessage = state.missingItemId?.let {
        if (kind == PrivateSavedContentKind.NOTES) {
            "这条小记暂时不可用，请从小记列表选择其他内容。"
        } else {
            "这条收藏暂时不可用，请从收藏列表选择其他内容。"
        }
    }
    // Scroll to the requested item once it is present in the list.
    LaunchedEffect(initialItemId, state.items, isActiveSurface) {
        // Inactive surfaces never scroll, so a hidden screen does not consume the route's target.
        if (!shouldRunPrivateSavedContentRouteEffects(isActiveSurface)) return@LaunchedEffect
        // A missing id gives -1 and no scroll. Because items is a key, the effect runs again when
        // a later load brings the item in.
        val targetIndex = state.items.indexOfFirst { it.id == initialItemId }
        if (targetIndex >= 0) listState.scrollToItem(targetIndex)
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage)
            .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.pageTop),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (kind == PrivateSavedContentKind.NOTES) "小记" else "收藏",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
        )
        Text(
            text = if (kind == PrivateSavedContentKind.NOTES) "只对你可见，包含聆伴整理的小记正文" else "只对你可见的聊天收藏",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textSecondary,
        )
        state.noticeMessage?.let { message ->
            Spacer(Modifier.height(ListenBondSpacing.md))
            PrivateSavedContentInlineNotice(message = message, isError = false)
        }
        Spacer(Modifier.height(ListenBondSpacing.xl4))
        // Order matters: loading hides everything. Errors and missing-item messages take the whole
        // body only when there are no items; otherwise they show as rows above the list.
        if (state.loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.errorMessage != null && state.items.isEmpty()) {
            PrivateSavedContentMessageState(
                title = "内容暂时不可用",
                message = state.errorMessage,
                modifier = Modifier.fillMaxWidth(),
                actionLabel = "重试",
                onAction = onRetryLoad,
            )
        } else if (
            missingItemMessage != null && state.items.isEmpty()
        ) {
            PrivateSavedContentMessageState(
                title = "内容不可用",
                message = missingItemMessage,
                modifier = Modifier.fillMaxWidth(),
                actionLabel = "重试",
                onAction = onRetryLoad,
            )
        } else if (state.items.isEmpty()) {
            PrivateSavedContentMessageState(
                title = if (kind == PrivateSavedContentKind.NOTES) "还没有小记" else "还没有收藏",
                message = "长按聊天消息后，可以保存到这里。",
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            val items = state.items
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = ListenBondSpacing.pageBottom),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            ) {
                missingItemMessage?.let { message ->
                    item(key = "missing-deep-link") {
                        MissingDeepLinkItem(message = message)
                    }
                }
                state.errorMessage?.let { message ->
                    item(key = "mutation-error") {
                        MutationErrorItem(message = message)
                    }
                }
                // Keys must be unique; duplicate ids make LazyColumn throw. Stable keys also keep
                // each row's state when the list reorders.
                items(
                    items = items,
                    key = { it.id },
                ) { item ->
                    privateSavedContentItem(
                        item = item,
                        state = state,
                        onOpenItem = onOpenItem,
                        onDelete = onDelete,
                        onRetry = onRetry,
                    )
                }
            }
        }
    }
}
