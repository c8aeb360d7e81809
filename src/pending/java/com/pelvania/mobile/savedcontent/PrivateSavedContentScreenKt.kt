package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.rememberListenBondColors
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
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

// Falls back to the sender label when no explicit role is set.
private fun privateSavedContentSenderRole(
    message: PrivateSavedContentMessage
): String {
    // The role always wins when it has any non-blank text; an all-whitespace role counts as empty
    // and falls back to the label.
    return message.senderRole.trim().lowercase().ifEmpty {
        when (message.senderLabel.trim()) {
            "我" -> "you"
            "对方" -> "other"
            else -> message.senderLabel.trim().lowercase()
        }
    }
}


private fun privateSavedContentMessageSenderKey(
    message: PrivateSavedContentMessage
): String {
    // Role and account id together form the key, so one account id under two roles gives two keys,
    // e.g. "you:42" and "other:42".
    return "${privateSavedContentSenderRole(message)}:${message.senderAccountId}"
}


// Labels of up to two code points are shown whole; longer ones are cut to their first character.
private fun privateSavedContentAvatarMonogram(
    label: String
): String {
    // A blank or all-whitespace label falls back to "我".
    return label
        .trim()
        .takeIf(String::isNotEmpty)
        ?.let { if (it.codePointCount(0, it.length) > 2) it.take(1) else it }
        ?: "我"
}


private fun privateSavedContentLocalDate(
    value: String
): LocalDate? {
    // The date uses the device's current zone, so one instant can give different dates on
    // different devices.
    return privateSavedContentInstant(value)?.let { instant ->
        instant.atZone(ZoneId.systemDefault()).toLocalDate()
    }
}


// Accepts an ISO instant, or an ISO offset date-time as a fallback.
private fun privateSavedContentInstant(
    value: String
): Instant? {
    val trimmedValue = value.trim()

    // A parse failure is swallowed; if both formats fail the result is null rather than an
    // exception.
    return runCatching {
        Instant.parse(trimmedValue)
    }.getOrNull()
        ?: runCatching {
            OffsetDateTime.parse(trimmedValue).toInstant()
        }.getOrNull()
}


fun privateSavedContentCardPresentation(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null,
    isRetrying: Boolean
): PrivateSavedContentCardPresentation {
    // An active retry overrides the status and outcome; kind only picks which placeholder text is
    // shown.
    return if (isRetrying) {
        PrivateSavedContentCardPresentation(
            statusLabel = "正在重试",
            summaryPlaceholder = if (kind == PrivateSavedContentKind.NOTES) {
                "聆伴正在重新整理这条小记。"
            } else {
                "正在重新保存这条收藏。"
            },
            actionLabel = "重试中"
        )
    } else {
        PrivateSavedContentCardPresentation(
            statusLabel = privateSavedContentStatusLabel(
                kind = kind,
                status = status,
                generationOutcome = generationOutcome
            ),
            summaryPlaceholder = privateSavedContentSummaryPlaceholder(
                kind = kind,
                status = status,
                generationOutcome = generationOutcome
            ),
            actionLabel = "重试"
        )
    }
}


fun privateSavedContentStatusLabel(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null
): String {
    return when (kind) {
        // Favorites ignore the generation outcome.
        PrivateSavedContentKind.FAVORITES -> status.userLabel
        // This when has no else branch, so it must cover every status.
        PrivateSavedContentKind.NOTES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "正在保存小记"
            PrivateSavedContentStatus.SAVED -> "小记已保存"
            PrivateSavedContentStatus.COPY_FAILED -> "小记保存失败"
            PrivateSavedContentStatus.GENERATING -> "正在整理"
            // The outcome only matters for READY notes; a null or any other outcome gives the
            // plain ready label.
            PrivateSavedContentStatus.READY -> when (generationOutcome) {
                PrivateSavedContentGenerationOutcome.PARTIAL -> "部分小记已整理"
                PrivateSavedContentGenerationOutcome.EMPTY -> "没有生成概要"
                else -> "小记已整理"
            }
            PrivateSavedContentStatus.GENERATION_FAILED -> "整理失败"
        }
    }
}


fun privateSavedContentSummaryPlaceholder(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null
): String {
    return when (kind) {
        PrivateSavedContentKind.FAVORITES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "正在保存这条收藏。"
            PrivateSavedContentStatus.SAVED -> "这条内容已收藏。"
            PrivateSavedContentStatus.COPY_FAILED -> "收藏保存失败，可以稍后重试。"
            PrivateSavedContentStatus.GENERATING -> "正在整理这条收藏。"
            PrivateSavedContentStatus.READY -> "收藏内容已整理。"
            PrivateSavedContentStatus.GENERATION_FAILED ->
                "概要生成失败，可以稍后重试。"
        }
        PrivateSavedContentKind.NOTES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "聆伴正在保存这条小记。"
            PrivateSavedContentStatus.SAVED -> "这条小记已保存。"
            PrivateSavedContentStatus.COPY_FAILED -> "小记保存失败，可以稍后重试。"
            PrivateSavedContentStatus.GENERATING -> "聆伴正在整理这条小记。"
            PrivateSavedContentStatus.READY -> when (generationOutcome) {
                PrivateSavedContentGenerationOutcome.PARTIAL -> "这条小记已部分整理完成。"
                PrivateSavedContentGenerationOutcome.EMPTY -> "这段内容暂时没有生成概要。"
                else -> "这条小记已整理完成。"
            }
            PrivateSavedContentStatus.GENERATION_FAILED ->
                "概要生成失败，可以稍后重试。"
        }
    }
}

/**
 * Card-style state with a title, a message and at most one action button.
 */
@Composable
private fun PrivateSavedContentMessageState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = {},
) {
    val colors = rememberListenBondColors()
    // The caller's modifier goes to the outer surface; the inner column always fills that
    // surface's width.
    ListenBondModuleSurface(
        modifier = modifier,
        shape = ListenBondShapes.rockTeaCard,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = message,
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The button appears only when actionLabel is non-null; passing onAction without a
            // label shows nothing, and the default onAction does nothing.
            actionLabel?.let { label ->
                Button(onClick = onAction) {
                    Text(text = label)
                }
            }
        }
    }
}

@Composable
private fun PrivateSavedContentInlineNotice(
    message: String,
    isError: Boolean,
) {
    val colors = rememberListenBondColors()
    // isError switches the background and the text colour together, so error text always sits on
    // errorContainer with its matching onErrorContainer colour.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.rockTeaTag,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else colors.accentSoft,
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(ListenBondSpacing.xl),
            color = if (isError) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                colors.textPrimary
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Route effects only run while this surface is the active one.
fun shouldRunPrivateSavedContentRouteEffects(isActiveSurface: Boolean): Boolean = isActiveSurface
