package com.pelvania.mobile.countdown

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvania.mobile.app.ListenBondMotionProfile
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** All countdowns under a filter; a row opens its detail, the top bar creates a new one. */
@Composable
fun CountdownListScreen(
    viewModel: CountdownViewModel,
    onBack: () -> Unit,
    onOpenCountdownDetail: (Long) -> Unit,
    onCreateCountdown: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val isActiveSurface = LocalMobileSurfaceActive.current
    Column(modifier = modifier.fillMaxSize()) {
        ListenBondSecondaryTopBar(
            title = "倒数日",
            onBack = remember(isActiveSurface, onBack) { CountdownListTopBarBackAction(isActiveSurface, onBack) },
            actions = { CountdownListCreateTopBarAction(isActiveSurface, onCreateCountdown) },
        )
        state.value.errorMessage?.let { message ->
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.clearMutationError(message) }.padding(16.dp),
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            content = CountdownListLazyColumn(state, isActiveSurface, viewModel, onCreateCountdown, onOpenCountdownDetail),
        )
    }
}

/** One chip per filter; the selected one is checked. */
@Composable
internal fun CountdownFilterSegment(selected: CountdownFilter, onSelected: (CountdownFilter) -> Unit) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CountdownFilter.entries.forEach { filter ->
            FilterChip(
                selected = filter == selected,
                onClick = { onSelected(filter) },
                label = {
                    Text(
                        when (filter) {
                            CountdownFilter.ALL -> "全部"
                            CountdownFilter.SOLO -> "单人"
                            CountdownFilter.SHARED -> "双人"
                        },
                    )
                },
            )
        }
    }
}

@Composable
internal fun CountdownListEmptyState(onCreate: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("还没有倒数日")
        TextButton(onClick = onCreate) { Text("创建倒数日") }
    }
}

/**
 * A countdown row: title, date and day count; tapping opens it. Swiping it toward the start uncovers
 * the bin at its end, which closes the row and deletes the countdown.
 */
@Composable
internal fun CountdownListItem(presentation: CountdownEventPresentation, onOpen: () -> Unit, onDelete: () -> Unit) {
    val isActiveSurface = LocalMobileSurfaceActive.current
    val motionProfile = rememberListenBondMotionProfile()
    val scope = rememberCoroutineScope()
    val layoutDirection = LocalLayoutDirection.current
    val revealWidthPx = with(LocalDensity.current) { CountdownListRowSpec.rowHeight.toPx() }
    val settledOffset = rememberSaveable(init = CountdownListItemSettledOffsetState)
    val swipeOffset = remember { Animatable(settledOffset.value) }
    val swipeAnimationJob = remember { mutableStateOf<Job?>(null) }
    val releaseOffset = remember { mutableStateOf<Float?>(null) }
    val dragOffset = remember { mutableStateOf(0f) }
    val isDragging = remember { mutableStateOf(false) }
    val minSwipeOffset = if (layoutDirection == LayoutDirection.Ltr) -revealWidthPx else 0f
    val maxSwipeOffset = if (layoutDirection == LayoutDirection.Ltr) 0f else revealWidthPx
    val deleteConfirm = CountdownListItemDeleteConfirm(isActiveSurface, onDelete, settledOffset, scope, swipeAnimationJob, releaseOffset, swipeOffset, motionProfile)
    Box(modifier = Modifier.fillMaxWidth().height(CountdownListRowSpec.rowHeight)) {
        IconButton(onClick = { deleteConfirm() }, modifier = Modifier.align(Alignment.CenterEnd).size(CountdownListRowSpec.rowHeight)) {
            Icon(Icons.Outlined.Delete, contentDescription = "删除")
        }
        Row(
            modifier = Modifier.fillMaxSize()
                // The finger's offset while dragging, then the release point until the animation takes over.
                .offset { IntOffset((if (isDragging.value) dragOffset.value else releaseOffset.value ?: swipeOffset.value).roundToInt(), 0) }
                .pointerInput(isActiveSurface, revealWidthPx, layoutDirection, motionProfile) {
                    detectHorizontalDragGestures(
                        onDragStart = CountdownListItemDragStart(isActiveSurface, swipeOffset, swipeAnimationJob, releaseOffset, dragOffset, isDragging),
                        onDragEnd = CountdownListItemSettleSwipe(isActiveSurface, revealWidthPx, layoutDirection, dragOffset, isDragging, settledOffset, scope, swipeAnimationJob, releaseOffset, swipeOffset, motionProfile),
                        onDragCancel = CountdownListItemResetSwipe(isActiveSurface, dragOffset, isDragging, settledOffset, scope, swipeAnimationJob, releaseOffset, swipeOffset, motionProfile),
                        onHorizontalDrag = CountdownListItemDragChange(isActiveSurface, minSwipeOffset, maxSwipeOffset, dragOffset),
                    )
                }
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onOpen)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(presentation.event.title, style = MaterialTheme.typography.titleMedium)
                Text(countdownTargetDateLabel(presentation.event.targetDate), style = MaterialTheme.typography.bodySmall)
            }
            val dayText = "${presentation.directionLabel} ${presentation.dayCount} 天"
            val dayStyle = MaterialTheme.typography.titleMedium
            val textMeasurer = rememberTextMeasurer()
            BoxWithConstraints(modifier = Modifier.fillMaxWidth(CountdownListRowSpec.statusWidthFraction), contentAlignment = Alignment.CenterEnd) {
                val maxWidthPx = constraints.maxWidth
                // A day count too wide for the status cell keeps its size and is scaled down to fit.
                val measurement = remember(dayText, dayStyle, maxWidthPx) {
                    val size = textMeasurer.measure(dayText, dayStyle, softWrap = false, maxLines = 1).size
                    if (size.width <= maxWidthPx) CountdownListDayNumberMeasurement(dayStyle)
                    else CountdownListDayNumberMeasurement(dayStyle, size.width, size.height, maxWidthPx.toFloat() / size.width)
                }
                Text(
                    dayText,
                    modifier = Modifier.wrapContentWidth(unbounded = measurement.usesFallback).graphicsLayer(CountdownListDayNumberGraphicsLayer(measurement)),
                    style = measurement.style,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}

/** The row's resting offset after a drag: open (bin uncovered) past half the reveal width, else closed. */
internal fun settleCountdownListSwipe(dragOffset: Float, revealWidthPx: Float, layoutDirection: LayoutDirection): Float {
    val openOffset = if (layoutDirection == LayoutDirection.Ltr) -revealWidthPx else revealWidthPx
    return if (abs(dragOffset) >= revealWidthPx / 2f) openOffset else 0f
}

/**
 * Animates the row to [targetOffset], from [releasedOffset] when a finger just let go; a newer call
 * cancels the running one.
 */
internal fun CoroutineScope.animateCountdownListSwipeTo(
    swipeAnimationJob: MutableState<Job?>,
    releaseOffset: MutableState<Float?>,
    swipeOffset: Animatable<Float, AnimationVector1D>,
    motionProfile: ListenBondMotionProfile,
    targetOffset: Float,
    releasedOffset: Float? = null,
) {
    swipeAnimationJob.value?.cancel()
    releaseOffset.value = releasedOffset
    swipeAnimationJob.value = launch {
        if (releasedOffset != null) swipeOffset.snapTo(releasedOffset)
        releaseOffset.value = null
        swipeOffset.animateTo(targetOffset, listenBondControlAnimationSpec(motionProfile))
    }
}
