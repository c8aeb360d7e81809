package com.pelvania.mobile.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.lifecapsule.coshoot.CoShootDayView
import com.pelvania.mobile.lifecapsule.coshoot.CoShootExportStatus
import com.pelvania.mobile.lifecapsule.coshoot.CoShootHourSwipe
import com.pelvania.mobile.lifecapsule.coshoot.CoShootMonthView
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.canSelectCoShootDate
import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey
import com.pelvania.mobile.lifecapsule.coshoot.CoShootUiState
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewMode
import java.time.format.DateTimeFormatter
import java.util.Locale

// Draws the calendar header, the open-calendar row, the error or retry area,
// the export progress line and the day or month view.
@Composable
private fun CoShootContent(
    state: CoShootUiState,
    scope: CoShootScope?,
    isActiveSurface: Boolean,
    onOpenCalendar: () -> Unit,
    onReturnToday: () -> Unit,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onRetryExport: () -> Unit,
    onSwipeHour: (CoShootHourSwipe) -> Unit,
    onCapture: (CoShootSlotKey) -> Unit,
    onRetrySlot: (CoShootSlotKey) -> Unit,
    onEditCaption: (CoShootSlotKey) -> Unit,
    dayScrollState: ScrollState,
    monthScrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    // Keyed only on selectedDate, so a locale change alone does not reformat the label until the
    // date changes. The pattern gives month and day without leading zeros.
    val selectedLabel = remember(state.selectedDate) {
        state.selectedDate.format(
            DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.getDefault()),
        )
    }
    // Reads state.scope, not the scope parameter. A null scope counts the same as an invalid one.
    val hasScope = state.scope?.isValid() == true
    Column(
        modifier = modifier.padding(
            horizontal = ListenBondSpacing.xxs,
            vertical = ListenBondSpacing.xs,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Overlay layout. The 88.dp side padding keeps the centred label's touch area clear of the
        // end-aligned Today row drawn in the same Box. Both keep a 48.dp touch height.
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Box(
                modifier = Modifier.align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 88.dp)
                    .height(48.dp)
                    .clickable(
                        enabled = isActiveSurface,
                        role = Role.Button,
                        onClickLabel = "打开${selectedLabel}日历",
                        onClick = onOpenCalendar,
                    )
                    .semantics { contentDescription = "选择$selectedLabel" }
                    .padding(horizontal = ListenBondSpacing.md),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(ListenBondSpacing.sm))
                    Text(
                        text = selectedLabel,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.CenterEnd).height(48.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Today is enabled only when businessToday passes the same selection rules as any
                // other date, so it stays disabled when today has no available date or capture
                // hours.
                TextButton(
                    enabled = isActiveSurface && canSelectCoShootDate(
                        candidate = state.businessToday,
                        businessToday = state.businessToday,
                        availableDates = state.availableDates,
                        captureHours = state.captureHours,
                    ),
                    onClick = onReturnToday,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = "回到今天" },
                ) { Text("今天") }
                // The refresh spinner sits beside the button and does not block input.
                if (state.isRefreshing) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
        }

        // Null and blank messages both hide the whole error row.
        state.errorMessage?.takeIf(String::isNotBlank)?.let { message ->
            val settings = !hasScope
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ListenBondSpacing.pageHorizontal),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                Text(
                    text = message,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
                // The order of these checks sets priority. A missing or invalid scope always
                // offers settings, even when an export has also failed. Export retry comes before
                // the generic retry.
                if (settings) {
                    Button(
                        enabled = isActiveSurface,
                        onClick = onOpenSettings,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("打开设置") }
                } else if (state.exportState.status == CoShootExportStatus.FAILED) {
                    Button(
                        enabled = isActiveSurface,
                        onClick = onRetryExport,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("重试保存") }
                } else {
                    Button(
                        enabled = isActiveSurface,
                        onClick = onRetry,
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text("重试") }
                }
            }
        }

        // Without a valid scope, only the header and error row render. Both the export progress
        // line and the day or month view are hidden.
        if (hasScope) {
            if (state.exportState.status.isBusy()) {
                // Any busy status other than SAVING is shown as the preparing step.
                val action = if (state.exportState.status == CoShootExportStatus.SAVING) {
                    "正在保存"
                } else {
                    "正在准备保存"
                }
                // Progress is treated as a fraction. 0.456 shows 45% because toInt truncates, and
                // values outside 0..1, such as 1.2, clamp to 100%.
                Text(
                    text = "$action ${(state.exportState.progress * 100).toInt().coerceIn(0, 100)}%",
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = ListenBondSpacing.pageHorizontal),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // View modes other than DAY and MONTH render nothing. hasScope passed to either view
            // is always true at this point.
            when (state.viewMode) {
                CoShootViewMode.DAY -> CoShootDayView(
                    state = state,
                    scope = scope,
                    hasScope = hasScope,
                    isActiveSurface = isActiveSurface,
                    onSwipeHour = onSwipeHour,
                    onCapture = onCapture,
                    onRetrySlot = onRetrySlot,
                    onEditCaption = onEditCaption,
                    scrollState = dayScrollState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                // Day and month keep separate scroll states, so switching modes keeps each view's
                // own position.
                CoShootViewMode.MONTH -> CoShootMonthView(
                    state = state,
                    scope = scope,
                    hasScope = hasScope,
                    isActiveSurface = isActiveSurface,
                    onSwipeHour = onSwipeHour,
                    onCapture = onCapture,
                    onRetrySlot = onRetrySlot,
                    onEditCaption = onEditCaption,
                    scrollState = monthScrollState,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                )
                else -> {}
            }
        }
    }
}
