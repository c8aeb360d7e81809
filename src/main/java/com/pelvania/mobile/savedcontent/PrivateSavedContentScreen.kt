/*
 * Renders a user's private saved items, as favorites or notes, from a view model. The screen
 * offers a list of swipe-to-delete cards, a detail page of message rows and, for notes only, an AI
 * note sheet. PrivateSavedContentRoute obtains a keyed view model and hands it to
 * PrivateSavedContentScreen. The screen collects the view model's state and resolves which item is
 * selected, either from the shell's detailItemId or from its own saveable selectedItemId. Its
 * effects then load the list, open a deep-linked item, load that item's detail and close a
 * selection that cannot be resolved, before drawing the detail page, a detail loading page or the
 * list. Timestamps are parsed as an ISO instant or offset date-time, converted in the system zone,
 * and fall back to friendlyTimestamp when parsing fails.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondTextActionColors
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.avatar.rememberNetworkAvatarImage
import com.pelvania.mobile.chat.friendlyTimestamp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.max
import androidx.compose.material3.Surface
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.launch

/**
 * Entry point: reads the context and the surface-active flag, then obtains a view model whose key
 * and factory both depend on kind. All arguments go to PrivateSavedContentScreen by position, so
 * they must stay in that function's parameter order: viewModel, kind, modifier, accountId,
 * initialItemId, detailItemId, isActiveSurface, then the callbacks and the display values.
 */
@Composable
internal fun PrivateSavedContentRoute(
    kind: PrivateSavedContentKind,
    accountId: String?,
    modifier: Modifier = Modifier,
    initialItemId: String? = null,
    detailItemId: String? = null,
    onDetailRouteRequested: ((String?) -> Boolean)? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = PrivateSavedContentRouteNoop,
    currentDisplayName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyDisplayName: String? = null,
    counterpartyAvatarUrl: String? = null,
    aiNoteLoader: (suspend (String) -> PrivateSavedContentAiNoteUiState)? = null,
) {
    val context = LocalContext.current
    // This flag reaches the screen as isActiveSurface, and it gates list loading, deep-link
    // handling, detail loading and visibility reports.
    val isMobileSurfaceActive = LocalMobileSurfaceActive.current
    // Keyed per account, kind and initial item so each combination gets its own ViewModel instance.
    val viewModelKey = privateSavedContentViewModelKey(accountId, kind, initialItemId)
    // The factory is rebuilt on every composition, but viewModel() only uses it when no instance
    // exists yet for viewModelKey.
    val factory = PrivateSavedContentViewModel.factory(context, kind)
    // Example key: accountId " a1 ", NOTES and no initial item give "private-saved|a1|NOTES|". A
    // different initial item id therefore yields a separate instance.
    val viewModel: PrivateSavedContentViewModel = viewModel(key = viewModelKey, factory = factory)

    // Arguments are positional, so a new parameter on PrivateSavedContentScreen must be added here
    // in the matching slot.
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

/**
 * List page. It shows exactly one of five states, in this priority: loading spinner, load error
 * with an empty list, missing deep-link item with an empty list, empty list, or the item list. In
 * the item list the missing-item and error messages appear as notice rows.
 */
@Composable
private fun PrivateSavedContentContent(
    state: PrivateSavedContentUiState,
    kind: PrivateSavedContentKind,
    accountId: String?,
    onRetryLoad: () -> Unit,
    onDelete: (String) -> Unit,
    onRetry: (String) -> Unit,
    onOpenItem: (String) -> Unit,
    initialItemId: String?,
    isActiveSurface: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    // Scroll position survives configuration changes and is kept per account and kind, so
    // switching either one starts from a separately saved position.
    val listState = rememberSaveable(accountId, kind, saver = LazyListState.Saver, init = PrivateSavedContentListState)
    // Non-null only when the view model reports a missing item id. The wording depends on kind,
    // and the same text is used both as the empty-state message and as the in-list notice.
    val missingItemMessage = state.missingItemId?.let {
        if (kind == PrivateSavedContentKind.NOTES) {
            "这条小记暂时不可用，请从小记列表选择其他内容。"
        } else {
            "这条收藏暂时不可用，请从收藏列表选择其他内容。"
        }
    }
    // Keyed on the deep-link id as well, so a new initialItemId resets the flag. Because it is
    // saved, the list does not re-scroll after a configuration change.
    var initialItemScrolled by rememberSaveable(accountId, kind, initialItemId) { mutableStateOf(false) }
    // Scroll to the requested item once it is present in the list.
    LaunchedEffect(initialItemId, state.items, isActiveSurface) {
        // After the first successful scroll, later item updates leave the user's scroll position
        // alone.
        if (initialItemScrolled) return@LaunchedEffect
        // While the surface is inactive nothing scrolls, and the effect is retried when
        // isActiveSurface becomes true.
        if (!shouldRunPrivateSavedContentRouteEffects(isActiveSurface)) return@LaunchedEffect
        // The index is -1 while the requested item is not in the list yet. In that case the effect
        // does nothing and runs again when state.items changes.
        val targetIndex = state.items.indexOfFirst { it.id == initialItemId }
        if (targetIndex >= 0) {
            listState.scrollToItem(targetIndex)
            // Set only after scrollToItem returns. If the effect is cancelled during the scroll,
            // the flag stays false and the next run tries again.
            initialItemScrolled = true
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage)
            .padding(horizontal = ListenBondSpacing.pageHorizontal, vertical = ListenBondSpacing.pageTop),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Heading for the page, chosen by kind.
        Text(
            text = if (kind == PrivateSavedContentKind.NOTES) "小记" else "收藏",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
        )
        // Subtitle for the page, also chosen by kind.
        Text(
            text = if (kind == PrivateSavedContentKind.NOTES) "只对你可见，包含聆伴整理的小记正文" else "只对你可见的聊天收藏",
            style = MaterialTheme.typography.bodyMedium,
            color = colors.textSecondary,
        )
        // The notice message is always drawn in the non-error style.
        state.noticeMessage?.let { message ->
            Spacer(Modifier.height(ListenBondSpacing.md))
            PrivateSavedContentInlineNotice(message = message, isError = false)
        }
        Spacer(Modifier.height(ListenBondSpacing.xl4))
        // Loading takes precedence over everything else, so any error or notice below it is hidden
        // until loading ends.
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
            // The bottom content padding keeps the last card clear of the page's bottom edge.
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = ListenBondSpacing.pageBottom),
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            ) {
                // Fixed keys keep these notice rows stable across updates, and they are placed
                // before any item rows.
                missingItemMessage?.let { message ->
                    item(key = "missing-deep-link") {
                        with(PrivateSavedContentContentNoticeFirst(message)) { invoke() }
                    }
                }
                state.errorMessage?.let { message ->
                    item(key = "mutation-error") {
                        with(PrivateSavedContentContentNoticeSecond(message)) { invoke() }
                    }
                }
                // Built on each composition from the current items, state and callbacks, so rows
                // always see the latest mutation sets.
                val itemContent = PrivateSavedContentItemContent(items, state, onOpenItem, onDelete, onRetry)
                // Rows are keyed by item id so that each row's swipe state follows its item when
                // the list changes. Item ids must therefore be unique, because LazyColumn rejects
                // duplicate keys.
                items(
                    count = items.size,
                    key = { index -> items[index].id },
                    contentType = PrivateSavedContentTypeAt(PrivateSavedContentNullContentType, items),
                ) { index ->
                    with(itemContent) { invoke(index) }
                }
            }
        }
    }
}

/**
 * True for FAVORITES and NOTES, false for any other kind value. The screen uses it to decide
 * whether a selection opens a detail page at all.
 */
fun shouldShowPrivateSavedContentDetail(kind: PrivateSavedContentKind): Boolean =
    kind == PrivateSavedContentKind.FAVORITES || kind == PrivateSavedContentKind.NOTES

/**
 * Only notes get the AI note sheet and its loader.
 */
fun shouldShowPrivateSavedContentAiNote(kind: PrivateSavedContentKind): Boolean =
    kind == PrivateSavedContentKind.NOTES

// Builds a view-model key from the trimmed account (or "signed-out"), the kind and the trimmed initial item id.
fun privateSavedContentViewModelKey(
    accountId: String?,
    kind: PrivateSavedContentKind,
    initialItemId: String?,
): String {
    val account = accountId?.trim().orEmpty().ifEmpty { "signed-out" }
    val itemId = initialItemId?.trim().orEmpty()
    // Example: accountId null, FAVORITES and initialItemId " x " give
    // "private-saved|signed-out|FAVORITES|x". A blank account such as "  " also becomes
    // "signed-out".
    return listOf("private-saved", account, kind.name, itemId).joinToString("|")
}

// Only end-to-start swipes (and settling back) are accepted.
fun shouldConfirmPrivateSavedContentDismiss(value: SwipeToDismissBoxValue): Boolean =
    when (value) {
        // Rejecting StartToEnd means a left-to-right swipe never changes the box state. This also
        // matches the disabled start-to-end direction below.
        SwipeToDismissBoxValue.StartToEnd -> false
        // Settled must be accepted so the box can spring back. EndToStart leaves the row open over
        // the delete button, and deletion itself happens only when that button is pressed.
        SwipeToDismissBoxValue.EndToStart, SwipeToDismissBoxValue.Settled -> true
    }

/**
 * Wraps one card in a SwipeToDismissBox. An end-to-start swipe reveals an error-coloured delete
 * button behind the card. Swiping alone deletes nothing; onDelete runs only from the button.
 */
@Composable
internal fun PrivateSavedContentSwipeRow(
    item: PrivateSavedContentItem,
    isDeleting: Boolean,
    isRetrying: Boolean,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    val swipeState =
        rememberSwipeToDismissBoxState(
            confirmValueChange = PrivateSavedContentShouldConfirmDismiss,
        )
    // Only the end-to-start direction is enabled, which is consistent with the confirm rule above.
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
                // Disabled while either a delete or a retry is pending for this item, so no second
                // request can be started from here until both sets clear.
                Button(
                    onClick = onDelete,
                    enabled = !isDeleting && !isRetrying,
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                ) {
                    // The label content depends on isDeleting.
                    with(PrivateSavedContentSwipeDeleteLabel(isDeleting)) { Content() }
                }
            }
        },
    ) {
        // The card receives the same pending flags, so its retry button is disabled under the same
        // conditions.
        PrivateSavedContentCard(
            item,
            isDeleting,
            isRetrying,
            onRetry,
            onOpen,
        )
    }
}

// Card that draws one saved private content item, with its messages or summary,
// the retry action, the saved date and the optional open action.
@Composable
@Suppress("LongParameterList")
private fun PrivateSavedContentCard(
    item: PrivateSavedContentItem,
    isDeleting: Boolean,
    isRetrying: Boolean,
    onRetry: () -> Unit,
    onOpen: (() -> Unit)?,
) {
    val colors = rememberListenBondColors()
    // isRetrying overrides the status text. Example: NOTES, READY and PARTIAL, not retrying, gives
    // the partial-organised placeholder and the label "重试". While retrying, the label becomes
    // "重试中" whatever the status is.
    val presentation = privateSavedContentCardPresentation(
        kind = item.kind,
        status = item.status,
        generationOutcome = item.generationOutcome,
        isRetrying = isRetrying,
    )
    ListenBondModuleSurface(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onOpen != null) {
                    Modifier.listenBondPressable(
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        onClickLabel = if (item.kind == PrivateSavedContentKind.NOTES) {
                            "打开小记详情"
                        } else {
                            "打开收藏详情"
                        },
                        onClick = onOpen,
                    )
                } else {
                    Modifier
                },
            ),
        shape = ListenBondShapes.rockTeaCard,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            // With no messages the card shows a non-blank aiSummary or the status placeholder.
            // With messages, each one is drawn as a single ellipsized line and the summary is not
            // shown.
            if (item.messages.isEmpty()) {
                Text(
                    text = item.aiSummary?.takeIf { it.isNotBlank() }
                        ?: presentation.summaryPlaceholder,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                )
            } else {
                item.messages.forEach { message ->
                    Text(
                        text = privateSavedContentListMessageText(message),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The retry button appears only for statuses whose canRetry is true.
            if (item.status.canRetry) {
                Button(
                    onClick = onRetry,
                    enabled = !isDeleting && !isRetrying,
                ) {
                    // An inline spinner marks a running retry. Meanwhile the button stays disabled
                    // and shows the retrying label.
                    if (isRetrying) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(text = presentation.retryActionLabel)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // The saved date is right-aligned; see privateSavedContentListDateText for its
                // year-dependent format.
                Text(
                    text = privateSavedContentListDateText(item.savedAt),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textSecondary,
                )
            }
        }
    }
}

// Top bar over a centred area that shows either a spinner or a message with an optional retry button.
@Composable
private fun PrivateSavedContentDetailLoadingContent(
    title: String,
    kind: PrivateSavedContentKind,
    loading: Boolean,
    errorMessage: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar is shown in every state, so back navigation is available while loading.
        ListenBondSecondaryTopBar(title = title, onBack = onBack)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(ListenBondSpacing.pageHorizontal),
            contentAlignment = Alignment.Center,
        ) {
            // The loading flag wins over errorMessage, so an error is only visible once loading
            // has stopped.
            if (loading) {
                CircularProgressIndicator()
            } else {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When not loading and there is no error, the kind-specific "loading detail"
                    // text is shown without a button. This covers a detail that has not been
                    // requested yet.
                    Text(
                        text = errorMessage ?: if (kind == PrivateSavedContentKind.NOTES) {
                            "正在加载小记详情。"
                        } else {
                            "正在加载收藏详情。"
                        },
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                    // The retry button is shown only when there is an error message.
                    if (errorMessage != null) {
                        Spacer(modifier = Modifier.height(ListenBondSpacing.lg))
                        Button(onClick = onRetry) {
                            Text("重新加载")
                        }
                    }
                }
            }
        }
    }
}

// Detail page of a saved item: message list, optional AI note sheet and delete confirmation.
@Composable
private fun PrivateSavedContentDetailContent(
    item: PrivateSavedContentItem,
    state: PrivateSavedContentUiState,
    currentAccountId: String?,
    currentDisplayName: String,
    currentAvatarUrl: String?,
    counterpartyDisplayName: String,
    counterpartyAvatarUrl: String?,
    showAiNoteSheet: Boolean,
    aiNoteSheetState: AiNoteSheetState?,
    aiNoteLoader: (suspend (String) -> PrivateSavedContentAiNoteUiState)?,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    // Saved per item id, so opening a different item starts a separately saved scroll position.
    val listState = rememberSaveable(item.id, saver = LazyListState.Saver, init = PrivateSavedContentDetailListState)
    val density = LocalDensity.current
    // The AI note area is active only if the caller enables the sheet and the item is a note.
    val aiNoteCanLoad = showAiNoteSheet && shouldShowPrivateSavedContentAiNote(item.kind)
    // The measured collapsed sheet height resets to 0 for each item, and whenever the sheet is
    // switched on or off.
    var aiNoteCollapsedHeightPx by remember(item.id, aiNoteCanLoad) { mutableIntStateOf(0) }
    // The extra bottom padding is the larger of the design token and the measured sheet height, so
    // the last rows can scroll above the collapsed sheet. Example: a token of 100px and a measured
    // height of 160px give 160px, which is converted back to dp at the current density.
    val bottomContentPadding = if (aiNoteCanLoad) {
        with(density) {
            max(
                AiNoteMotionTokens.collapsedVisibleHeight.toPx(),
                aiNoteCollapsedHeightPx.toFloat(),
            ).toDp()
        }
    } else {
        0.dp
    }
    // Stream rows are built only for notes and rebuilt when the item, its messages or the viewing
    // account change. Favorites render item.messages directly instead.
    val noteRows = remember(item.id, item.messages, currentAccountId) {
        if (item.kind == PrivateSavedContentKind.NOTES) {
            buildPrivateSavedContentMessageStream(item.messages, currentAccountId)
        } else {
            emptyList()
        }
    }
    // Each item starts in Loading with no stale blocks. Later states keep blocks from the previous
    // result while a reload runs.
    var aiNoteState by remember(item.id) { mutableStateOf<PrivateSavedContentAiNoteUiState>(PrivateSavedContentAiNoteUiState.Loading()) }
    // The sheet's retry increments this counter. Because the counter is an effect key, each
    // increment reruns the loader.
    var aiNoteReloadVersion by remember(item.id) { mutableIntStateOf(0) }
    // rememberUpdatedState lets the running effect call the newest loader without restarting when
    // the lambda changes. The default loader builds the state from item.aiSummary, and it returns
    // an error state if asked for an id other than the item it was composed with.
    val currentAiNoteLoader = rememberUpdatedState<suspend (String) -> PrivateSavedContentAiNoteUiState>(
        aiNoteLoader ?: { requestedId ->
            if (requestedId == item.id) {
                privateSavedContentAiNoteState(item.id, item.aiSummary)
            } else {
                PrivateSavedContentAiNoteUiState.Error("小记内容已变化，请重试。")
            }
        },
    )
    // Kept as a State object rather than only a delegate, because the confirm and dismiss actions
    // receive it directly.
    val confirmDeleteState = remember(item.id) { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // Both flags come from the shared UI state's id sets. They disable delete, retry and dialog
    // dismissal while a request for this item is pending.
    val deleting = state.mutatingItemIds.contains(item.id)
    val retrying = state.retryingItemIds.contains(item.id)
    // The effect restarts when the item, its summary, the retry counter or the can-load flag
    // changes, and the previous run is cancelled.
    LaunchedEffect(item.id, item.aiSummary, aiNoteReloadVersion, aiNoteCanLoad) {
        if (!aiNoteCanLoad) return@LaunchedEffect
        // Blocks from the last result are carried into the next Loading and Error states. Example:
        // Content with 3 blocks becomes Loading with those 3 blocks. If the loader then throws
        // "timeout ", the state becomes Error("timeout") with the same 3 blocks.
        val previousBlocks = when (val previous = aiNoteState) {
            is PrivateSavedContentAiNoteUiState.Loading -> previous.staleBlocks
            is PrivateSavedContentAiNoteUiState.Error -> previous.staleBlocks
            is PrivateSavedContentAiNoteUiState.Content -> previous.blocks
            PrivateSavedContentAiNoteUiState.Empty -> emptyList()
        }
        aiNoteState = PrivateSavedContentAiNoteUiState.Loading(previousBlocks)
        aiNoteState = try {
            currentAiNoteLoader.value(item.id)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (loadError: Exception) {
            // A null or blank exception message is replaced by the generic failure text.
            PrivateSavedContentAiNoteUiState.Error(
                message = loadError.message?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "AI小记暂时加载失败，请稍后再试。",
                staleBlocks = previousBlocks,
            )
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.backgroundPage)
            .testTag(
                if (item.kind == PrivateSavedContentKind.NOTES) {
                    "note_detail_screen"
                } else {
                    "favorite_detail_screen"
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title comes from privateSavedContentDetailTitle. The delete icon only opens the
        // confirmation dialog, and it is disabled while a delete or retry is pending.
        ListenBondSecondaryTopBar(
            title = privateSavedContentDetailTitle(item),
            actions = {
                IconButton(
                    onClick = PrivateSavedContentDeleteConfirmAction(confirmDeleteState),
                    enabled = !deleting && !retrying,
                ) {
                    PrivateSavedContentDetailDeleteIcon(deleting, item, colors)()
                }
            },
            onBack = onBack,
        )

        // A Box lets the AI note sheet sit on top of the list, with the list's bottom padding
        // making room for it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag(
                        if (item.kind == PrivateSavedContentKind.NOTES) {
                            "note_detail_content"
                        } else {
                            "favorite_detail_content"
                        },
                    ),
                contentPadding = PaddingValues(
                    start = ListenBondSpacing.pageHorizontal,
                    top = ListenBondSpacing.md,
                    end = ListenBondSpacing.pageHorizontal,
                    bottom = ListenBondSpacing.pageBottom + bottomContentPadding,
                ),
            ) {
                // A state-level error appears as the first row, above the item content.
                state.errorMessage?.let { message ->
                    item(key = "detail-error") {
                        with(PrivateSavedContentDetailNotice(message)) { invoke() }
                    }
                }
                // With no messages, a summary row stands in for the message list.
                if (item.messages.isEmpty()) {
                    item(key = "detail-empty") {
                        PrivateSavedContentSummaryItem(item, colors)(this)
                    }
                }
                // For notes the note body comes first, followed by the message stream rows built
                // above.
                if (item.kind == PrivateSavedContentKind.NOTES) {
                    item(key = "note-body") {
                        PrivateSavedContentNoteItem(item, colors)(this)
                    }
                }
                if (item.kind == PrivateSavedContentKind.NOTES) {
                    // Rows, keys and content types are all indexed into noteRows, so the count
                    // passed to items must be noteRows.size.
                    val noteRow = MessageStreamRowItem(
                        noteRows,
                        item,
                        currentDisplayName,
                        currentAvatarUrl,
                        counterpartyDisplayName,
                        counterpartyAvatarUrl,
                    )
                    items(
                        count = noteRows.size,
                        key = ItemKeyAdapter(StableKeySelector, noteRows),
                        contentType = ItemContentTypeAdapter(ContentTypeSelector, noteRows),
                    ) { index -> noteRow(this, index) }
                } else {
                    // Favorites render one row per message, indexed into item.messages.
                    val messageRow = IndexedMessageItem(
                        item.messages,
                        item,
                        currentDisplayName,
                        currentAvatarUrl,
                        counterpartyDisplayName,
                        counterpartyAvatarUrl,
                        colors,
                    )
                    items(
                        count = item.messages.size,
                        key = IndexedItemKeyAdapter(MessageKeyWithIndex, item.messages),
                        contentType = IndexedItemContentTypeAdapter(item.messages),
                    ) { index -> messageRow(this, index) }
                }
                // The retry row comes last and only appears for statuses that allow retry. It gets
                // the same pending flags as the header.
                if (item.status.canRetry) {
                    item(key = "detail-retry") {
                        RetryButtonItem(deleting, retrying, onRetry)(this)
                    }
                }
            }
            // Requires both that the item is a note with the sheet enabled and that the screen
            // created a sheet state.
            if (aiNoteCanLoad && aiNoteSheetState != null) {
                AiNoteSheet(
                    noteId = item.id,
                    sheetState = aiNoteSheetState,
                    uiState = aiNoteState,
                    onRetry = { aiNoteReloadVersion += 1 },
                    onCollapsedHeightChanged = { measuredHeightPx ->
                        aiNoteCollapsedHeightPx = measuredHeightPx
                    },
                )
            }
        }
    }

    // The dialog is composed outside the Column and is shown only while confirmDelete is true.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = {
                if (!deleting) confirmDelete = false
            },
            confirmButton = {
                TextButton(
                    onClick = PrivateSavedContentDeleteConfirmAction(onDelete, confirmDeleteState),
                    enabled = !deleting,
                    colors = listenBondTextActionColors(danger = true),
                ) {
                    with(PrivateSavedContentDeleteLabel(item)) { Content() }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = PrivateSavedContentDismissConfirmAction(confirmDeleteState),
                    enabled = !deleting,
                ) {
                    Text("取消")
                }
            },
            title = {
                Text(if (item.kind == PrivateSavedContentKind.NOTES) "删除这条小记？" else "删除这条收藏？")
            },
            text = {
                Text(
                    if (item.kind == PrivateSavedContentKind.NOTES) {
                        "删除后将无法在小记中查看这段整理内容。"
                    } else {
                        "删除后将无法在收藏中查看这段聊天记录。"
                    },
                )
            },
        )
    }
}

// Note card showing a saved item's title, its AI summary (or a status placeholder) and collection time.
@Composable
internal fun PrivateSavedContentNoteBody(
    item: PrivateSavedContentItem,
    colors: ListenBondColors,
) {
    ListenBondModuleSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.rockTeaCard,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(
                text = item.title,
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank summary falls back to the placeholder for the item's kind, status and
            // outcome.
            Text(
                text = item.aiSummary?.takeIf { it.isNotBlank() }
                    ?: privateSavedContentSummaryPlaceholder(item.kind, item.status, item.generationOutcome),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Uses the full collection-time format, for example "整理于 2024年3月5日01:02".
            Text(
                text = "整理于 ${privateSavedContentCollectionTimeText(item.savedAt)}",
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

// One message row in the detail view: collection time on the first row, optional date label,
// avatar (or a placeholder), sender name with clock time, the message body and a divider.
@Composable
internal fun PrivateSavedContentDetailMessage(
    item: PrivateSavedContentItem,
    message: PrivateSavedContentMessage,
    index: Int,
    currentDisplayName: String,
    currentAvatarUrl: String?,
    counterpartyDisplayName: String,
    counterpartyAvatarUrl: String?,
    colors: ListenBondColors,
) {
    // The label is computed again below to get its text. This call only decides whether the label
    // row is present.
    val hasDateLabel = privateSavedContentMessageDateLabel(item.messages, index) != null
    // An avatar is shown on the first message and whenever the sender changes, so consecutive
    // messages from one sender form a group.
    val showAvatar = privateSavedContentMessageAvatarVisible(item.messages, index)
    val senderName = privateSavedContentMessageSenderName(
        message = message,
        item = item,
        currentDisplayName = currentDisplayName,
        counterpartyDisplayName = counterpartyDisplayName,
    )
    val avatarUrl = privateSavedContentMessageAvatarUrl(
        message = message,
        item = item,
        currentAvatarUrl = currentAvatarUrl,
        counterpartyAvatarUrl = counterpartyAvatarUrl,
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        // Only the first row carries the collection time, with a prefix chosen by kind.
        if (index == 0) {
            val prefix = if (item.kind == PrivateSavedContentKind.NOTES) "整理时间：" else "收藏时间："
            Text(
                "$prefix${privateSavedContentCollectionTimeText(item.savedAt)}",
                modifier = Modifier.fillMaxWidth().padding(bottom = ListenBondSpacing.xs),
                color = colors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.End,
            )
        }
        if (hasDateLabel) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The spacer equals the avatar size plus the gap, so the date label lines up with
                // the message text column.
                Spacer(modifier = Modifier.width(ListenBondSizing.actionMedium + ListenBondSpacing.xl))
                Text(
                    text = privateSavedContentMessageDateLabel(item.messages, index).orEmpty(),
                    modifier = Modifier.padding(bottom = ListenBondSpacing.xs),
                    color = colors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.padding(vertical = ListenBondSpacing.xl2),
        ) {
            // Rows without an avatar get an empty box of the same size, keeping grouped messages
            // aligned.
            if (showAvatar) {
                PrivateSavedContentAvatar(senderName, avatarUrl)
            } else {
                Spacer(modifier = Modifier.size(ListenBondSizing.actionMedium))
            }
            Spacer(modifier = Modifier.width(ListenBondSpacing.xl))
            // The weighted column takes the remaining width, and the sender name inside it
            // ellipsizes so the clock time stays visible.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = senderName,
                        modifier = Modifier.weight(1f),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        privateSavedContentMessageClockText(message.sentAt),
                        modifier = Modifier.padding(start = ListenBondSpacing.lg),
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(modifier = Modifier.height(ListenBondSpacing.xs))
                PrivateSavedContentMessageBody(message, colors)
            }
        }
        // Dividers separate messages only, so none is drawn after the last one. The divider is
        // indented to the text column.
        if (index < item.messages.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(start = ListenBondSizing.actionMedium + ListenBondSpacing.xl),
                color = colors.lineSoft.copy(alpha = 0.72f),
            )
        }
    }
}

@Composable
private fun PrivateSavedContentMessageBody(
    message: PrivateSavedContentMessage,
    colors: ListenBondColors,
) {
    // The source kind is matched after trimming and lowercasing, so "Image" or " video " also
    // count. It also needs a non-null mediaUrl; otherwise the body is drawn as text.
    if (message.sourceKind.trim().lowercase() in setOf("image", "video") && message.mediaUrl != null) {
        // Media is cropped to 72% of the width and at most 320dp high, and the message body serves
        // as its content description.
        AsyncImage(
            model = message.mediaUrl,
            contentDescription = message.body,
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .heightIn(max = 320.dp)
                .clip(MaterialTheme.shapes.small),
            contentScale = ContentScale.Crop,
        )
    } else {
        Text(
            text = message.body,
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * Circular avatar. The network image is requested at most 128px on a side, and until it is
 * available the label's monogram is shown instead.
 */
@Composable
private fun PrivateSavedContentAvatar(
    label: String,
    avatarUrl: String?,
) {
    val colors = rememberListenBondColors()
    val avatarImage by rememberNetworkAvatarImage(avatarUrl, maxDimensionPx = 128)

    Box(
        modifier = Modifier
            .size(ListenBondSizing.actionMedium)
            .clip(CircleShape)
            .background(colors.surfaceSoft)
            .border(ListenBondSpacing.hairline, colors.lineSoft, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local value so the null check and the use read the same snapshot of the
        // delegated state.
        val image = avatarImage
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = label,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = privateSavedContentAvatarMonogram(label),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Notes use their trimmed title or a default. Favorites build a range from the first and last
 * parseable message dates in list order, falling back to savedAt. Examples: 2024-03-01 to
 * 2024-03-20 gives "2024年3月的消息"; 2023-12-31 to 2024-01-02 gives "2023年至2024年的消息"; two months of
 * 2024 give "2024年的消息"; a single date gives the full date. With no parseable date the result is
 * "收藏详情的消息".
 */
internal fun privateSavedContentDetailTitle(item: PrivateSavedContentItem): String {
    if (item.kind == PrivateSavedContentKind.NOTES) {
        return item.title.trim().takeIf { it.isNotEmpty() } ?: "小记详情"
    }
    val dates = item.messages.mapNotNull { message -> privateSavedContentLocalDate(message.sentAt) }
    val earliest = dates.firstOrNull() ?: privateSavedContentLocalDate(item.savedAt)
    val latest = dates.lastOrNull() ?: earliest
    val rangeText = if (earliest == null) {
        "收藏详情"
    } else if (latest == null || earliest == latest) {
        "${earliest.year}年${earliest.monthValue}月${earliest.dayOfMonth}日"
    } else if (earliest.year != latest.year) {
        "${earliest.year}年至${latest.year}年"
    } else if (earliest.monthValue != latest.monthValue) {
        "${earliest.year}年"
    } else {
        "${earliest.year}年${earliest.monthValue}月"
    }
    return "${rangeText}的消息"
}

/**
 * Returns a separator label or null. It is null for zero or one message, an index out of range, or
 * when all parseable dates fall on one local day. Example with dates 3-1, 3-1, 3-2: index 0 gives
 * "3月1日", index 1 gives null, index 2 gives "3月2日". The year is added only when it differs from
 * the previous message's year.
 */
internal fun privateSavedContentMessageDateLabel(
    messages: List<PrivateSavedContentMessage>,
    index: Int,
): String? {
    if (messages.size <= 1 || index !in messages.indices) return null
    val distinctMonths = messages.mapNotNull { message ->
        privateSavedContentLocalDate(message.sentAt)
    }.distinct()
    if (distinctMonths.size <= 1) return null

    val currentDate = privateSavedContentLocalDate(messages[index].sentAt) ?: return null
    // If the previous timestamp cannot be parsed, previousDate is null, so the current row always
    // gets a month-day label.
    val previousDate = messages.getOrNull(index - 1)?.sentAt?.let(::privateSavedContentLocalDate)
    val isDateSeparatorPosition = index == 0 || currentDate != previousDate
    if (!isDateSeparatorPosition) return null

    return if (index > 0 && previousDate != null && currentDate.year != previousDate.year) {
        "${currentDate.year}年${currentDate.monthValue}月${currentDate.dayOfMonth}日"
    } else {
        "${currentDate.monthValue}月${currentDate.dayOfMonth}日"
    }
}

/**
 * Example with senders A, A, B: indexes give true, false, true. An out-of-range index gives false.
 */
internal fun privateSavedContentMessageAvatarVisible(
    messages: List<PrivateSavedContentMessage>,
    index: Int,
): Boolean {
    if (index !in messages.indices) return false
    if (index == 0) return true
    // Sender keys combine role and account id, so the same role with a different account starts a
    // new group.
    return privateSavedContentMessageSenderKey(messages[index - 1]) != privateSavedContentMessageSenderKey(messages[index])
}

/**
 * Formats a parseable timestamp as HH:mm in the system zone. Otherwise it returns the part of
 * friendlyTimestamp after its first space, or the whole string when it contains no space.
 */
internal fun privateSavedContentMessageClockText(sentAt: String): String {
    return privateSavedContentInstant(sentAt)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("HH:mm"))
        ?: friendlyTimestamp(sentAt).substringAfter(' ', friendlyTimestamp(sentAt))
}

/**
 * Single-line list form: the sender label and the body joined by a full-width colon.
 */
internal fun privateSavedContentListMessageText(message: PrivateSavedContentMessage): String {
    return "${message.senderLabel}：${message.body}"
}

/**
 * The year is dropped when the saved date falls in currentDate's year. Example: a 2023-05-06
 * timestamp with a current date in 2024 gives "2023-05-06"; with a current date in 2023 it gives
 * "05-06". The currentDate parameter lets callers fix "today". Unparseable input is passed to
 * friendlyTimestamp.
 */
internal fun privateSavedContentListDateText(
    savedAt: String,
    currentDate: LocalDate = LocalDate.now(ZoneId.systemDefault()),
): String {
    val date = privateSavedContentLocalDate(savedAt) ?: return friendlyTimestamp(savedAt)
    val formatter = if (date.year == currentDate.year) {
        DateTimeFormatter.ofPattern("MM-dd")
    } else {
        DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
    return date.format(formatter)
}

/**
 * Example: an instant at 01:02 local time on 2024-03-05 gives "2024年3月5日01:02". Unparseable input
 * falls back to friendlyTimestamp.
 */
internal fun privateSavedContentCollectionTimeText(savedAt: String): String {
    return privateSavedContentInstant(savedAt)
        ?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("yyyy年M月d日HH:mm"))
        ?: friendlyTimestamp(savedAt)
}

/**
 * "you" prefers the trimmed current display name. "other" prefers the counterparty name, then the
 * conversation's display name. Each falls back to the raw sender label, as does any other role.
 */
internal fun privateSavedContentMessageSenderName(
    message: PrivateSavedContentMessage,
    item: PrivateSavedContentItem,
    currentDisplayName: String?,
    counterpartyDisplayName: String?,
): String {
    return when (privateSavedContentSenderRole(message)) {
        "you" -> currentDisplayName?.trim()?.takeIf(String::isNotEmpty) ?: message.senderLabel
        "other" -> {
            counterpartyDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: item.conversationDisplayName?.trim()?.takeIf(String::isNotEmpty)
                ?: message.senderLabel
        }
        else -> message.senderLabel
    }
}

/**
 * Unlike the name lookup, these URLs are not trimmed. The "other" fallback to the conversation
 * avatar applies only when the counterparty URL is null, and any other role gets no avatar.
 */
private fun privateSavedContentMessageAvatarUrl(
    message: PrivateSavedContentMessage,
    item: PrivateSavedContentItem,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
): String? {
    return when (privateSavedContentSenderRole(message)) {
        "you" -> currentAvatarUrl
        "other" -> counterpartyAvatarUrl ?: item.conversationAvatarUrl
        else -> null
    }
}

// Wires the saved-content view model state, the detail panel and the AI note sheet together.
@Composable
internal fun PrivateSavedContentScreen(
    viewModel: PrivateSavedContentViewModel,
    kind: PrivateSavedContentKind,
    modifier: Modifier = Modifier,
    accountId: String? = null,
    initialItemId: String? = null,
    detailItemId: String? = null,
    isActiveSurface: Boolean = true,
    onDetailRouteRequested: ((String?) -> Boolean)? = null,
    onDetailVisibilityChanged: (Boolean) -> Unit = PrivateSavedContentScreenNoop,
    currentDisplayName: String? = null,
    currentAvatarUrl: String? = null,
    counterpartyDisplayName: String? = null,
    counterpartyAvatarUrl: String? = null,
    aiNoteLoader: (suspend (String) -> PrivateSavedContentAiNoteUiState)? = null
) {
    // State is collected with lifecycle awareness, so it only updates while the lifecycle is at
    // least started.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Blank or whitespace-only ids are treated as absent.
    val normalizedInitialItemId = initialItemId?.trim()?.takeIf { it.isNotEmpty() }
    val normalizedDetailItemId = detailItemId?.trim()?.takeIf { it.isNotEmpty() }
    // When the shell supplies onDetailRouteRequested, the selection comes from detailItemId and
    // opening or closing is requested through that callback. The local selectedItemId is then not
    // used as the effective selection.
    val shellOwnsDetailRoute = onDetailRouteRequested != null
    val shouldShowDetail = shouldShowPrivateSavedContentDetail(kind)
    val shouldShowAiNote = shouldShowPrivateSavedContentAiNote(kind)
    // The local selection is saved per account and kind, so a configuration change keeps the open
    // detail.
    var selectedItemId by rememberSaveable(accountId, kind, init = PrivateSavedContentSelectedItemIdState)
    // Records the deep-link id that has already been opened. A user who closes the detail is
    // therefore not sent back to it on the next state update.
    var consumedInitialItemId by rememberSaveable(accountId, kind, init = PrivateSavedContentConsumedItemIdState)
    val coroutineScope = rememberCoroutineScope()
    val effectiveSelectedItemId = if (shellOwnsDetailRoute) {
        normalizedDetailItemId
    } else {
        selectedItemId
    }
    // Detail mode needs a kind that supports detail and a selected id. It does not yet require the
    // item to be loaded.
    val detailEnabled = shouldShowDetail && effectiveSelectedItemId != null
    val aiNoteDetailVisible = shouldShowAiNote && detailEnabled
    // A sheet state exists only for notes and is keyed by account, with a null account treated as
    // an empty string.
    val aiNoteSheetState = if (shouldShowAiNote) rememberAiNoteSheetState(accountId.orEmpty()) else null
    // In shell mode this asks for a null route and ignores the Boolean result. Otherwise it clears
    // the local selection.
    val closeDetail = {
        if (shellOwnsDetailRoute) {
            onDetailRouteRequested?.invoke(null)
        } else {
            selectedItemId = null
        }
        Unit
    }
    // Back first collapses an expanded AI note sheet. Only a second back, with the sheet
    // collapsed, closes the detail.
    val handleBack = {
        val sheetState = aiNoteSheetState
        if (aiNoteDetailVisible && sheetState != null && sheetState.isExpanded) {
            coroutineScope.launch {
                collapseAiNoteSheetForBack(sheetState)
            }
        } else {
            closeDetail()
        }
        Unit
    }
    // Not used in shell mode. When the deep-link target changes to an id not yet consumed, the
    // selection is cleared so the open effect below can select it. With no target, or with a kind
    // without detail, the selection is cleared. Example: consumed "a" and a new target "b" clears
    // both values.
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
    // Reloads when the deep-link id or kind changes, and whenever the surface becomes active
    // again. The raw initialItemId is passed, not the trimmed one.
    LaunchedEffect(viewModel, kind, initialItemId, isActiveSurface) {
        if (!shouldRunPrivateSavedContentRouteEffects(isActiveSurface)) {
            return@LaunchedEffect
        }
        viewModel.load(initialItemId)
    }
    // Opens the deep-linked item once loading has finished, on an active surface, for a kind with
    // detail. It requires that the item was not already consumed and was not reported missing.
    LaunchedEffect(
        normalizedInitialItemId,
        kind,
        state.loading,
        state.items,
        isActiveSurface
    ) {
        if (shellOwnsDetailRoute) return@LaunchedEffect
        val targetItemId = normalizedInitialItemId ?: return@LaunchedEffect
        if (!shouldShowDetail || !isActiveSurface || state.loading) return@LaunchedEffect
        if (
            targetItemId != consumedInitialItemId &&
            state.missingItemId != normalizedInitialItemId
        ) {
            // The target may be found either in the list or among the loaded detail entries. If it
            // is in neither, nothing happens and the effect waits for the next state change.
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
    // Detail loads only on an active surface for a kind with detail. It is requested again
    // whenever the selected id changes.
    val shouldLoadSelectedDetail = shouldShowDetail && isActiveSurface
    LaunchedEffect(
        effectiveSelectedId,
        isActiveSurface,
        kind,
        viewModel
    ) {
        if (!shouldLoadSelectedDetail || effectiveSelectedId == null) return@LaunchedEffect
        viewModel.loadDetail(effectiveSelectedId)
    }
    // Reports both opening and closing to the host, but only while active and only for kinds with
    // detail.
    LaunchedEffect(isActiveSurface, detailEnabled, kind) {
        if (!isActiveSurface || !shouldShowDetail) return@LaunchedEffect
        onDetailVisibilityChanged(detailEnabled)
    }
    // Resolved from the list first, then from the detail entries. selectedDetailItem uses detail
    // entries only, and the full detail page needs both to be present.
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
        // This effect does nothing while no item is selected.
        val itemId = effectiveSelectedId ?: return@LaunchedEffect
        // Closes a selection that cannot be resolved once loading is done and the state is
        // conclusive: a non-empty list (when this screen owns the selection), the id reported
        // missing, an error, or a detailItems key
        // whose entry resolves to nothing. An empty list with no error keeps waiting.
        if (!state.loading &&
            selectedItem == null &&
            (
                (state.items.isNotEmpty() && !shellOwnsDetailRoute) ||
                    state.missingItemId == itemId ||
                    state.errorMessage != null ||
                    state.detailItems.containsKey(itemId)
                )
        ) {
            closeDetail()
        }
    }
    // Three detail outcomes, each returning before the list is composed: the full page when the
    // detail entry is loaded; a loading page titled from the list item; and a generic loading page
    // when the id matches nothing yet.
    if (detailEnabled && selectedItem != null && selectedDetailItem != null) {
        PrivateSavedContentDetailContent(
            item = selectedDetailItem,
            state = state,
            currentAccountId = accountId,
            currentDisplayName = currentDisplayName.orEmpty(),
            currentAvatarUrl = currentAvatarUrl,
            counterpartyDisplayName = counterpartyDisplayName.orEmpty(),
            counterpartyAvatarUrl = counterpartyAvatarUrl,
            showAiNoteSheet = shouldShowAiNote,
            aiNoteSheetState = aiNoteSheetState,
            aiNoteLoader = aiNoteLoader,
            onBack = handleBack,
            onDelete = {
                coroutineScope.launch {
                    // The delete runs in the screen's remembered scope, which is cancelled when
                    // the screen leaves composition. closeDetail is handed over as the callback.
                    deletePrivateSavedContentItem(viewModel, selectedItem, closeDetail)
                }
            },
            onRetry = { viewModel.retry(selectedItem.id) },
            modifier = modifier
        )
        return
    }
    if (detailEnabled && selectedItem != null) {
        // Back here calls closeDetail directly, because no AI note sheet exists on the loading
        // page. The spinner shows only while this id is in detailLoadingItemIds.
        PrivateSavedContentDetailLoadingContent(
            title = privateSavedContentDetailTitle(selectedItem),
            kind = selectedItem.kind,
            loading = state.detailLoadingItemIds.contains(selectedItem.id),
            errorMessage = state.errorMessage,
            onBack = closeDetail,
            onRetry = { viewModel.loadDetail(selectedItem.id) },
            modifier = modifier
        )
        return
    }
    if (detailEnabled) {
        // The spinner shows while either the whole list or this id's detail is loading. Retry does
        // nothing if the id has become null in the meantime.
        PrivateSavedContentDetailLoadingContent(
            title = if (kind == PrivateSavedContentKind.NOTES) "小记详情" else "收藏详情",
            kind = kind,
            loading = state.loading || state.detailLoadingItemIds.contains(effectiveSelectedItemId),
            errorMessage = state.errorMessage,
            onBack = closeDetail,
            onRetry = {
                effectiveSelectedItemId?.let { viewModel.loadDetail(it) }
            },
            modifier = modifier
        )
        return
    }
    // The list receives the raw initialItemId, so its one-time scroll targets the same id that
    // load() was given.
    PrivateSavedContentContent(
        state = state,
        kind = kind,
        accountId = accountId,
        onRetryLoad = { viewModel.load(initialItemId) },
        onDelete = { itemId -> viewModel.delete(itemId) },
        onRetry = { itemId -> viewModel.retry(itemId) },
        onOpenItem = { itemId ->
            if (isActiveSurface) {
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
    // An explicit role is trimmed and lowercased. Without one, the two fixed labels map to "you"
    // and "other", and any other label becomes its own lowercased role. Example: the label "Alice"
    // with no role gives "alice".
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
    // Example keys: "you:acc1" and "other:acc2". Avatar grouping compares these keys between
    // neighbouring messages.
    return "${privateSavedContentSenderRole(message)}:${message.senderAccountId}"
}


// Labels of up to two code points are shown whole; longer ones are cut to their first character.
private fun privateSavedContentAvatarMonogram(
    label: String
): String {
    // Example: a two-code-point name is kept whole, while a three-character name becomes its first
    // character. A surrogate-pair emoji counts as one code point and is never split. A blank label
    // gives the fixed fallback character.
    return label
        .trim()
        .takeIf(String::isNotEmpty)
        ?.let { if (it.codePointCount(0, it.length) > 2) it.substring(0, it.offsetByCodePoints(0, 1)) else it }
        ?: "我"
}


private fun privateSavedContentLocalDate(
    value: String
): LocalDate? {
    // The local day depends on the device's zone, so the same instant can land on different dates
    // on different devices.
    return privateSavedContentInstant(value)?.let { instant ->
        instant.atZone(ZoneId.systemDefault()).toLocalDate()
    }
}


// Accepts an ISO instant, or an ISO offset date-time as a fallback.
private fun privateSavedContentInstant(
    value: String
): Instant? {
    // Trimming lets padded strings parse. Input that neither parser accepts, such as a date-time
    // without any offset, gives null, and callers then fall back to friendlyTimestamp.
    val trimmedValue = value.trim()

    return runCatching {
        Instant.parse(trimmedValue)
    }.getOrNull()
        ?: runCatching {
            OffsetDateTime.parse(trimmedValue).toInstant()
        }.getOrNull()
}


/**
 * While retrying, the status is ignored and fixed retrying texts are used. Otherwise the label and
 * placeholder come from the two status functions below, and the action reads "重试".
 */
fun privateSavedContentCardPresentation(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null,
    isRetrying: Boolean
): PrivateSavedContentCardPresentation {
    return if (isRetrying) {
        PrivateSavedContentCardPresentation(
            statusLabel = "正在重试",
            summaryPlaceholder = if (kind == PrivateSavedContentKind.NOTES) {
                "聆伴正在重新整理这条小记。"
            } else {
                "正在重新保存这条收藏。"
            },
            retryActionLabel = "重试中"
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
            retryActionLabel = "重试"
        )
    }
}


/**
 * Favorites take the status's own userLabel. Notes map every status to a fixed text.
 * generationOutcome matters only for READY, where PARTIAL and NO_RESULT get their own labels and
 * null or any other outcome gets the default.
 */
fun privateSavedContentStatusLabel(
    kind: PrivateSavedContentKind,
    status: PrivateSavedContentStatus,
    generationOutcome: PrivateSavedContentGenerationOutcome? = null
): String {
    return when (kind) {
        PrivateSavedContentKind.FAVORITES -> status.userLabel
        PrivateSavedContentKind.NOTES -> when (status) {
            PrivateSavedContentStatus.COPYING -> "正在保存小记"
            PrivateSavedContentStatus.SAVED -> "小记已保存"
            PrivateSavedContentStatus.COPY_FAILED -> "小记保存失败"
            PrivateSavedContentStatus.GENERATING -> "正在整理"
            PrivateSavedContentStatus.READY -> when (generationOutcome) {
                PrivateSavedContentGenerationOutcome.PARTIAL -> "部分小记已整理"
                PrivateSavedContentGenerationOutcome.NO_RESULT -> "没有生成概要"
                else -> "小记已整理"
            }
            PrivateSavedContentStatus.GENERATION_FAILED -> "整理失败"
        }
    }
}


/**
 * Every kind-and-status pair has a text. As with the label, generationOutcome changes the result
 * only for notes in READY.
 */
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
                PrivateSavedContentGenerationOutcome.NO_RESULT -> "这段内容暂时没有生成概要。"
                else -> "这条小记已整理完成。"
            }
            PrivateSavedContentStatus.GENERATION_FAILED ->
                "概要生成失败，可以稍后重试。"
        }
    }
}

/**
 * Card with a title and a message. The button appears only when actionLabel is given, so the
 * default no-op onAction is never wired to a visible button.
 */
@Composable
private fun PrivateSavedContentMessageState(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: () -> Unit = PrivateSavedContentMessageStateNoop,
) {
    val colors = rememberListenBondColors()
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
            actionLabel?.let { label ->
                Button(onClick = onAction) {
                    with(PrivateSavedContentMessageActionLabel(label)) { Content() }
                }
            }
        }
    }
}

/**
 * Full-width tag-shaped notice. The error flag switches both the container and text colors to the
 * error pair, and the list currently passes false.
 */
@Composable
internal fun PrivateSavedContentInlineNotice(
    message: String,
    isError: Boolean,
) {
    val colors = rememberListenBondColors()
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
