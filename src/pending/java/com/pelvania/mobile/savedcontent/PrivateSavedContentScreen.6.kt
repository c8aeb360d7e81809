package com.pelvania.mobile.savedcontent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondTextActionColors
import com.pelvania.mobile.app.rememberListenBondColors
import java.util.concurrent.CancellationException
import kotlin.math.max

// Detail page of a saved item: message list, optional AI note sheet and delete confirmation.
@Composable
private fun PrivateSavedContentDetailContent(
    item: PrivateSavedContentItem,
    state: PrivateSavedContentUiState,
    currentAccountId: String?,
    currentDisplayName: String,
    currentAvatarUrl: String,
    counterpartyDisplayName: String,
    counterpartyAvatarUrl: String,
    showAiNoteSheet: Boolean,
    aiNoteSheetState: AiNoteSheetState?,
    aiNoteLoader: (suspend (String) -> PrivateSavedContentAiNoteUiState)?,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    // The saved scroll position is keyed by item id, so it survives configuration changes but
    // starts at the top when another item is opened.
    val listState = rememberSaveable(item.id, saver = LazyListState.Saver) { LazyListState() }
    val density = LocalDensity.current
    val aiNoteCanLoad = showAiNoteSheet && shouldShowPrivateSavedContentAiNote(item.kind)
    // Starts at 0 for each item or load-ability change, so the padding falls back to the token
    // minimum until the sheet reports its height.
    var aiNoteCollapsedHeightPx by remember(item.id, aiNoteCanLoad) { mutableIntStateOf(0) }
    // Reserves room under the list so the collapsed sheet never covers the last rows. For example,
    // at density 2, a 150 px measurement beats a 60 dp (120 px) minimum and gives 75 dp.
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
    // Rows are built only for notes and are rebuilt when the messages or the current account
    // change, since the account decides which side a message sits on.
    val noteRows = remember(item.id, item.messages, currentAccountId) {
        if (item.kind == PrivateSavedContentKind.NOTES) {
            buildPrivateSavedContentMessageStream(item.messages, currentAccountId)
        } else {
            emptyList()
        }
    }
    // Each item starts in Loading with no stale blocks.
    var aiNoteState by remember(item.id) { mutableStateOf<PrivateSavedContentAiNoteUiState>(PrivateSavedContentAiNoteUiState.Loading()) }
    var aiNoteReloadVersion by remember(item.id) { mutableIntStateOf(0) }
    // Holding the loader in updated state lets the running effect call the newest loader without
    // restarting when only the lambda changes. The fallback answers only for the item it was built
    // with and returns an error state for any other id.
    val currentAiNoteLoader = rememberUpdatedState<suspend (String) -> PrivateSavedContentAiNoteUiState>(
        aiNoteLoader ?: { requestedId ->
            if (requestedId == item.id) {
                privateSavedContentAiNoteState(item.id, item.aiSummary)
            } else {
                PrivateSavedContentAiNoteUiState.Error("小记内容已变化，请重试。")
            }
        },
    )
    var confirmDelete by remember(item.id) { mutableStateOf(false) }
    val deleting = state.mutatingItemIds.contains(item.id)
    val retrying = state.retryingItemIds.contains(item.id)
    // Restarts, and cancels any running load, when the item, its summary, the retry counter or the
    // ability to load changes. A sheet retry bumps the counter to force a reload even when nothing
    // else changed.
    LaunchedEffect(item.id, item.aiSummary, aiNoteReloadVersion, aiNoteCanLoad) {
        // While the sheet cannot load, the previous note state is kept untouched.
        if (!aiNoteCanLoad) return@LaunchedEffect
        // Blocks already on screen carry into the Loading and Error states, so the sheet keeps old
        // content while reloading or after a failure. Empty carries nothing.
        val previousBlocks = when (val previous = aiNoteState) {
            is PrivateSavedContentAiNoteUiState.Loading -> previous.staleBlocks
            is PrivateSavedContentAiNoteUiState.Error -> previous.staleBlocks
            is PrivateSavedContentAiNoteUiState.Content -> previous.blocks
            PrivateSavedContentAiNoteUiState.Empty -> emptyList()
        }
        aiNoteState = PrivateSavedContentAiNoteUiState.Loading(previousBlocks)
        // Cancellation is rethrown so a restarted or abandoned load never overwrites state with an
        // error.
        aiNoteState = try {
            currentAiNoteLoader.value(item.id)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (loadError: Exception) {
            // A null or blank exception message falls back to the generic text.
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
        ListenBondSecondaryTopBar(
            title = privateSavedContentDetailTitle(item),
            actions = {
                IconButton(
                    onClick = { confirmDelete = true },
                    enabled = !deleting && !retrying,
                ) {
                    PrivateSavedContentDetailDeleteIcon(
                        deleting = deleting,
                        item = item,
                        colors = colors,
                    )
                }
            },
            onBack = onBack,
        )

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
                state.errorMessage?.let { message ->
                    item(key = "detail-error") {
                        privateSavedContentDetailErrorItem(message)
                    }
                }
                // The empty placeholder appears even for notes, whose body row still follows it.
                if (item.messages.isEmpty()) {
                    item(key = "detail-empty") {
                        privateSavedContentDetailEmptyItem(item = item, colors = colors)
                    }
                }
                if (item.kind == PrivateSavedContentKind.NOTES) {
                    item(key = "note-body") {
                        privateSavedContentDetailNoteBodyItem(item = item, colors = colors)
                    }
                }
                if (item.kind == PrivateSavedContentKind.NOTES) {
                    // Key and content type come from each row, so rows keep their identity when
                    // the stream is rebuilt.
                    items(
                        noteRows,
                        key = { row -> privateSavedContentDetailNoteRowKey(row) },
                        contentType = { row -> privateSavedContentDetailNoteRowType(row) },
                    ) { row ->
                        privateSavedContentDetailNoteRow(
                            row = row,
                            item = item,
                            currentDisplayName = currentDisplayName,
                            currentAvatarUrl = currentAvatarUrl,
                            counterpartyDisplayName = counterpartyDisplayName,
                            counterpartyAvatarUrl = counterpartyAvatarUrl,
                        )
                    }
                } else {
                    // Keys combine index and message, which keeps them distinct when two messages
                    // look alike.
                    itemsIndexed(
                        item.messages,
                        key = { index, message -> privateSavedContentDetailMessageKey(index, message) },
                    ) { index, message ->
                        privateSavedContentDetailMessageRow(
                            index = index,
                            message = message,
                            item = item,
                            currentDisplayName = currentDisplayName,
                            currentAvatarUrl = currentAvatarUrl,
                            counterpartyDisplayName = counterpartyDisplayName,
                            counterpartyAvatarUrl = counterpartyAvatarUrl,
                            colors = colors,
                        )
                    }
                }
                // The retry row is shown only when the status allows a retry.
                if (item.status.canRetry) {
                    item(key = "detail-retry") {
                        privateSavedContentDetailRetryItem(
                            deleting = deleting,
                            retrying = retrying,
                            onRetry = onRetry,
                        )
                    }
                }
            }
            // The sheet needs both the load condition and a sheet state. Its measured height feeds
            // the bottom padding above.
            if (aiNoteCanLoad && aiNoteSheetState != null) {
                AiNoteSheet(
                    draftSessionId = item.id,
                    sheetState = aiNoteSheetState,
                    state = aiNoteState,
                    onRetry = { aiNoteReloadVersion += 1 },
                    onMeasuredHeightChange = { measuredHeightPx ->
                        aiNoteCollapsedHeightPx = measuredHeightPx
                    },
                )
            }
        }
    }

    if (confirmDelete) {
        // The dialog stays open while a delete is in progress.
        AlertDialog(
            onDismissRequest = {
                if (!deleting) confirmDelete = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDelete()
                        confirmDelete = false
                    },
                    enabled = !deleting,
                    colors = listenBondTextActionColors(destructive = true),
                ) {
                    privateSavedContentDetailDeleteLabel(item = item)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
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
