/*
 * Renders a bottom sheet of AI note content over its container, with resting positions of
 * expanded, collapsed and, when there is room, half-expanded. Pure helpers turn the saved note
 * text into a UI state, compute the pixel top offsets of each position, decide whether a vertical
 * delta belongs to the sheet, and pick where a fling should settle. AiNoteSheet measures its
 * container and header, pushes the computed anchors into the sheet state after every composition,
 * and snaps to the default position when the note or anchors change. The header carries the drag
 * handle and the accessibility actions. The remaining composables draw the list rows: block card,
 * loading, refreshing, empty and error.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondModuleSurface
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Maps raw note text to UI state. Null, empty or whitespace-only text gives Empty. Anything else
 * becomes exactly one summary block with the trimmed body, so "  hi " shows as "hi".
 */
internal fun privateSavedContentAiNoteState(
    noteId: String,
    noteBody: String?,
): PrivateSavedContentAiNoteUiState {
    val body = noteBody?.trim()?.takeIf { it.isNotEmpty() }
        ?: return PrivateSavedContentAiNoteUiState.Empty
    // The block id is derived from noteId, so a given note always produces the same single id.
    return PrivateSavedContentAiNoteUiState.Content(
        listOf(
            AiNoteBlock(
                id = "$noteId:current-revision",
                type = "summary",
                title = "整理摘要",
                body = body,
            ),
        ),
    )
}

/**
 * Returns top offsets in pixels measured from the container top, where a larger offset means less
 * of the sheet is visible. Example: available 1000, expandedTop 80, collapsedVisible 120 and
 * fraction 0.5 give collapsed 880, expanded 80 and half 500, which leaves 500 visible and passes
 * the 240 minimum. With available 400 instead, half is 200, leaving 200 visible, so half is
 * dropped to null.
 */
internal fun calculateAiNoteSheetAnchors(
    availableHeightPx: Float,
    expandedTopPx: Float,
    collapsedVisibleHeightPx: Float,
    halfVisibleFraction: Float = 0.50f,
    minimumHalfExpandedVisibleHeightPx: Float = 240f,
): AiNoteSheetAnchorPositions {
    // Any non-finite input, or a container under 2px, such as the 0 height before the first
    // measure, yields an unusable result.
    if (!availableHeightPx.isFinite() || availableHeightPx < 2f ||
        !expandedTopPx.isFinite() ||
        !collapsedVisibleHeightPx.isFinite() ||
        !halfVisibleFraction.isFinite() ||
        !minimumHalfExpandedVisibleHeightPx.isFinite()
    ) {
        return AiNoteSheetAnchorPositions(0f, null, 0f, isUsable = false)
    }

    // The visible height is forced to at least 1px, so the collapsed offset sits strictly above
    // the bottom edge. The result is clamped into the container.
    val collapsedOffset = (availableHeightPx - collapsedVisibleHeightPx.coerceAtLeast(1f))
        .coerceIn(0f, availableHeightPx)
    // Expanded can never sit below collapsed. If the requested inset exceeds the collapsed offset,
    // the two coincide and the check below rejects them.
    val expandedOffset = expandedTopPx.coerceIn(0f, collapsedOffset)
    // Fewer than 1px between expanded and collapsed leaves nothing to drag between, for example
    // when the collapsed height fills the whole container.
    if (collapsedOffset - expandedOffset < 1f) {
        return AiNoteSheetAnchorPositions(
            expandedTopPx = 0f,
            halfExpandedTopPx = null,
            collapsedTopPx = 0f,
            isUsable = false,
        )
    }

    // The fraction is held to 0.25–0.75 of the height and the offset is clamped between the other
    // two anchors.
    val halfOffset = (availableHeightPx - halfVisibleFraction.coerceIn(0.25f, 0.75f) * availableHeightPx)
        .coerceIn(expandedOffset, collapsedOffset)
    // Half-expanded is kept only if it shows at least the minimum height and stays at least 1px
    // away from both neighbours. Otherwise the sheet has just two stops.
    val halfIsDistinctAndUsable =
        availableHeightPx - halfOffset >= minimumHalfExpandedVisibleHeightPx &&
            halfOffset - expandedOffset >= 1f &&
            collapsedOffset - halfOffset >= 1f

    return AiNoteSheetAnchorPositions(
        expandedTopPx = expandedOffset,
        halfExpandedTopPx = halfOffset.takeIf { halfIsDistinctAndUsable },
        collapsedTopPx = collapsedOffset,
        isUsable = true,
    )
}

/**
 * Negative deltaY is upward movement. Upward deltas go to the sheet unless it is already expanded.
 * Downward deltas go to it only when it is not collapsed and the list is already at its top, so
 * the list scrolls back first. A zero delta is never claimed.
 */
internal fun shouldAiNoteSheetConsumeDelta(
    deltaY: Float,
    sheetValue: AiNoteSheetValue,
    aiListCanScrollBackward: Boolean,
): Boolean = when {
    deltaY < 0f -> sheetValue != AiNoteSheetValue.Expanded
    deltaY > 0f -> sheetValue != AiNoteSheetValue.Collapsed && !aiListCanScrollBackward
    else -> false
}

/**
 * Chooses a settle target from fling direction.
 */
internal fun targetAiNoteSheetValueForVelocity(
    currentValue: AiNoteSheetValue,
    velocityY: Float,
    supportsHalfExpanded: Boolean,
): AiNoteSheetValue {
    // With two stops, any velocity that is not negative, zero included, settles collapsed.
    if (!supportsHalfExpanded) {
        return if (velocityY < 0f) AiNoteSheetValue.Expanded else AiNoteSheetValue.Collapsed
    }
    return when {
        // Upward flings from either collapsed or half jump straight to expanded rather than
        // stepping through half.
        velocityY < 0f && currentValue != AiNoteSheetValue.Expanded -> AiNoteSheetValue.Expanded
        // Downward flings step down one stop at a time. Expanded goes to half, and half goes to
        // collapsed.
        velocityY > 0f && currentValue == AiNoteSheetValue.Expanded -> AiNoteSheetValue.HalfExpanded
        // A zero velocity, an upward fling while expanded, or a downward fling while collapsed
        // keeps the current value.
        velocityY > 0f && currentValue == AiNoteSheetValue.HalfExpanded -> AiNoteSheetValue.Collapsed
        else -> currentValue
    }
}

/**
 * The state is recreated only when key, density or motion profile change. The threshold is
 * converted to pixels with the same density that keys the remember.
 */
@Composable
internal fun rememberAiNoteSheetState(key: Any = Unit): AiNoteSheetState {
    val density = LocalDensity.current
    val motionProfile = rememberListenBondMotionProfile()
    val velocityThresholdPx = with(density) { AiNoteMotionTokens.velocityThreshold.toPx() }
    return remember(key, density, motionProfile) {
        AiNoteSheetState(
            listenBondControlAnimationSpec(motionProfile),
            exponentialDecay(),
            velocityThresholdPx,
        )
    }
}

/**
 * Lays out the sheet, which moves by its offset over a clipped full-size box, with the header
 * above a scrolling list.
 */
@Composable
internal fun AiNoteSheet(
    noteId: String,
    sheetState: AiNoteSheetState,
    uiState: PrivateSavedContentAiNoteUiState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    onCollapsedHeightChanged: (Int) -> Unit = AiNoteSheetIndexAction,
) {
    val colorTokens = rememberListenBondColors()
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()
    // The scroll position is saved across configuration changes and reset whenever noteId changes.
    val aiListState = rememberSaveable(noteId, saver = LazyListState.Saver, init = AiNoteListStateFactory)
    val nestedScrollConnection = remember(sheetState, aiListState) {
        AiNoteSheetNestedScrollConnection(sheetState, aiListState)
    }
    // Stays 0 until the first size callback, which keeps the anchors unusable and the sheet
    // hidden.
    var containerHeightPx by remember { mutableIntStateOf(0) }
    // The state object itself is passed to the header's size callback so the header can write the
    // measured height here.
    val headerHeightPxState = remember { mutableIntStateOf(0) }
    var headerHeightPx by headerHeightPxState
    val fallbackCollapsedHeightPx = with(density) { AiNoteMotionTokens.collapsedVisibleHeight.toPx() }
    // The fallback applies until the header is measured, and it remains the floor afterwards.
    val collapsedVisibleHeightPx = maxOf(headerHeightPx.toFloat(), fallbackCollapsedHeightPx)
    val minimumHalfExpandedHeightPx = with(density) {
        AiNoteMotionTokens.minimumHalfExpandedVisibleHeight.toPx()
    }
    // The minimum half height is not a key, but it depends only on density, which is one.
    val anchorPositions = remember(containerHeightPx, collapsedVisibleHeightPx, density) {
        calculateAiNoteSheetAnchors(
            availableHeightPx = containerHeightPx.toFloat(),
            expandedTopPx = with(density) { AiNoteMotionTokens.expandedTopInset.toPx() },
            collapsedVisibleHeightPx = collapsedVisibleHeightPx,
            minimumHalfExpandedVisibleHeightPx = minimumHalfExpandedHeightPx,
        )
    }
    // Runs after every successful composition, so the sheet state always has the latest anchors,
    // including unusable ones.
    SideEffect { sheetState.updateAnchors(anchorPositions) }

    // Snapping happens only when the note, the default position or usability changes, so ordinary
    // recompositions do not reset a position the user dragged to.
    LaunchedEffect(noteId, anchorPositions.defaultValue, anchorPositions.isUsable) {
        if (anchorPositions.isUsable) {
            sheetState.snapTo(anchorPositions.defaultValue)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { containerHeightPx = it.height },
    ) {
        // Nothing is drawn until the anchors are usable. The Box still fills its parent and
        // reports its size, which unblocks this.
        if (!anchorPositions.isUsable) return

        Surface(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(x = 0, y = sheetState.offset.roundToInt()) }
                .zIndex(1f)
                .testTag("ai_note_sheet"),
            shape = ListenBondShapes.topCorner26,
            color = colorTokens.surfaceSoft,
            tonalElevation = ListenBondElevation.level1,
            shadowElevation = ListenBondElevation.level2,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                AiNoteSheetHeader(
                    state = sheetState,
                    onSizeChanged = AiNoteHeaderSizeChanged(headerHeightPxState),
                    onCollapsedHeightChanged = onCollapsedHeightChanged,
                    scope = coroutineScope,
                )

                // The nested scroll connection sits on the list, so scroll deltas inside it pass
                // through the sheet state before and after the list consumes them.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .nestedScroll(nestedScrollConnection)
                        .testTag("ai_note_list"),
                    state = aiListState,
                    contentPadding = PaddingValues(
                        start = ListenBondSpacing.pageHorizontal,
                        top = ListenBondSpacing.sm,
                        end = ListenBondSpacing.pageHorizontal,
                        bottom = ListenBondSpacing.pageBottom,
                    ),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                ) {
                    // The builder returned for this state and retry callback is invoked with this
                    // LazyListScope to emit the rows.
                    AiNoteListContent(uiState, onRetry)(this)
                }
            }
        }
    }
}

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun AiNoteSheetHeader(
    state: AiNoteSheetState,
    onSizeChanged: (IntSize) -> Unit,
    onCollapsedHeightChanged: (Int) -> Unit,
    scope: CoroutineScope,
) {
    val currentValue = state.currentValue
    val stateDescription = when (currentValue) {
        AiNoteSheetValue.Expanded -> "已展开"
        AiNoteSheetValue.HalfExpanded -> "半展开"
        AiNoteSheetValue.Collapsed -> "已收起"
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AiNoteMotionTokens.collapsedVisibleHeight)
            .onSizeChanged {
                // Each measure updates the local header height, which feeds the collapsed anchor,
                // and reports the same height to the caller.
                onSizeChanged(it)
                onCollapsedHeightChanged(it.height)
            }
            .anchoredDraggable(
                state = state.anchoredState,
                orientation = Orientation.Vertical,
            )
            .testTag("ai_note_sheet_handle")
            .semantics(mergeDescendants = false) {
                this.stateDescription = stateDescription
                // Expand is offered unless the sheet is expanded, and collapse unless it is
                // collapsed. Half-expanded therefore exposes both actions.
                customActions = buildList {
                    if (currentValue != AiNoteSheetValue.Expanded) {
                        add(
                            CustomAccessibilityAction("展开 AI 小记", AiNoteSheetExpandAction(scope, state)),
                        )
                    }
                    if (currentValue != AiNoteSheetValue.Collapsed) {
                        add(
                            CustomAccessibilityAction("收起 AI 小记", AiNoteSheetCollapseAction(scope, state)),
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = ListenBondSpacing.pageHorizontal,
                vertical = ListenBondSpacing.sm,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The drag handle bar is drawn at 48% alpha of the theme's onSurfaceVariant colour.
            Box(
                modifier = Modifier
                    .size(
                        width = ListenBondSizing.sheetHandleWidth,
                        height = ListenBondSizing.sheetHandleHeight,
                    )
                    .clip(ListenBondShapes.full)
                    .background(
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.48f),
                    ),
            )
            Spacer(Modifier.height(ListenBondSpacing.sm))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The icon is decorative and has no content description, because the title text
                // beside it is read instead.
                Icon(
                    imageVector = Icons.Rounded.AutoAwesome,
                    contentDescription = null,
                    modifier = Modifier.size(ListenBondSizing.iconMedium),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.size(ListenBondSpacing.sm))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "AI小记",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "基于这段聊天生成的整理与洞察",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Draws one note block as a card with a title over the body.
 */
@Composable
internal fun AiNoteBlockCard(block: AiNoteBlock) {
    ListenBondModuleSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = ListenBondShapes.rockTeaCard,
    ) { colors ->
        Column(
            modifier = Modifier.padding(ListenBondSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
        ) {
            Text(
                text = block.title?.trim()?.takeIf { it.isNotEmpty() } ?: "小记",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = block.body,
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/**
 * Centred spinner row for the initial load.
 */
@Composable
internal fun AiNoteLoadingState() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ListenBondSpacing.xl4),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Single-line notice shown while existing content is being updated.
 */
@Composable
internal fun AiNoteRefreshingState() {
    Text(
        text = "正在更新小记…",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ListenBondSpacing.sm),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Two centred lines shown when a note has no content.
 */
@Composable
internal fun AiNoteEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ListenBondSpacing.xl4),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "暂时还没有生成小记",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(ListenBondSpacing.xs))
        Text(
            text = "稍后再来看看吧",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shows the message as given in the theme's error colour, followed by a retry button.
 */
@Composable
internal fun AiNoteErrorState(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ListenBondSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
    ) {
        Text(
            text = message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Pressing the button only invokes onRetry, and any state change comes from the caller.
        TextButton(onClick = onRetry) { Text("重试") }
    }
}
