/*
 * Shows a modal bottom sheet where the user picks a date from a scrolling list of month grids. The
 * month span is computed once per change of selected month, business today or content dates, and
 * each list item renders one month from that span. On opening, the list jumps to the selected
 * date's month. Each day cell gets its styling and accessibility text from selection and content,
 * and is clickable only when canSelectCoShootDate accepts it; clicks go to onSelectDate.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTypeScale

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Entry point of the picker. The caller owns the selection, and a new selectedDate re-centres the
 * list on its month.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun CoShootCalendar(
    selectedDate: LocalDate,
    businessToday: LocalDate,
    datesWithContent: Set<LocalDate>,
    availableCaptureHours: List<Int>,
    onSelectDate: (LocalDate) -> Boolean,
    onDismiss: () -> Unit,
) {
    val locale = Locale.getDefault()
    // Keyed on selectedDate, so a new selection recomputes the month the list should show.
    val displayedMonth = remember(selectedDate) { YearMonth.from(selectedDate) }
    // The span covers 12 months either side of the displayed month, widened to include business
    // today and the earliest and latest content months. With no content and today inside the
    // window, first is 12 months back and last 12 ahead, giving a count of 24 + 1 = 25.
    val monthRange = remember(displayedMonth, businessToday, datesWithContent) {
        // When there is no content, minOrNull and maxOrNull give null, and the displayed month is
        // used instead so it does not change the bounds.
        val earliestContentMonth = datesWithContent.minOrNull()?.let(YearMonth::from)
        val latestContentMonth = datesWithContent.maxOrNull()?.let(YearMonth::from)
        val first = minOf(
            displayedMonth.minusMonths(12),
            YearMonth.from(businessToday),
            earliestContentMonth ?: displayedMonth,
        )
        val last = maxOf(
            displayedMonth.plusMonths(12),
            YearMonth.from(businessToday),
            latestContentMonth ?: displayedMonth,
        )
        // The + 1 makes the span include both ends. coerceAtLeast(0) keeps the count at one or
        // more even if last came before first.
        CoShootCalendarMonthRange(
            firstMonth = first,
            count = ChronoUnit.MONTHS.between(first, last).toInt().coerceAtLeast(0) + 1,
        )
    }
    val listState = rememberLazyListState()

    // Runs when the sheet first composes and again whenever the displayed month or the span
    // changes. It jumps to the month without animation.
    LaunchedEffect(displayedMonth, monthRange) {
        val targetIndex = ChronoUnit.MONTHS.between(monthRange.firstMonth, displayedMonth).toInt()
        // Scrolls only when the computed index is a real item, so an out-of-range index is ignored
        // instead of passed to scrollToItem.
        if (targetIndex in 0 until monthRange.count) {
            listState.scrollToItem(targetIndex)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(
                text = "选择日期",
                modifier = Modifier.padding(top = ListenBondSpacing.xs),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(480.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3),
            ) {
                // The key is the month's string form, so each month keeps its identity if the
                // span's first month moves and indexes shift.
                items(
                    count = monthRange.count,
                    key = { index -> monthRange.firstMonth.plusMonths(index.toLong()).toString() },
                ) { index ->
                    CoShootCalendarMonth(
                        month = monthRange.firstMonth.plusMonths(index.toLong()),
                        selectedDate = selectedDate,
                        businessToday = businessToday,
                        datesWithContent = datesWithContent,
                        availableCaptureHours = availableCaptureHours,
                        locale = locale,
                        onSelectDate = onSelectDate,
                    )
                }
            }
        }
    }
}

@Composable
private fun CoShootCalendarMonth(
    month: YearMonth,
    selectedDate: LocalDate,
    businessToday: LocalDate,
    datesWithContent: Set<LocalDate>,
    availableCaptureHours: List<Int>,
    locale: Locale,
    onSelectDate: (LocalDate) -> Boolean,
) {
    // The first weekday comes from the locale, so both the header row and the blank-cell count
    // follow it.
    val firstDayOfWeek = WeekFields.of(locale).firstDayOfWeek
    // Rotates the week to start at firstDayOfWeek. With Sunday (value 7), offset 0 gives (6 % 7) +
    // 1 = 7, which is Sunday, and offset 1 gives (7 % 7) + 1 = 1, which is Monday.
    val weekDays = remember(locale, firstDayOfWeek) {
        (0..6).map { offset ->
            DayOfWeek.of(((firstDayOfWeek.value - 1 + offset) % 7) + 1)
        }
    }
    // Blank cells before the first day so each date lines up under its weekday.
    val leadingBlankDays = (
        month.atDay(1).dayOfWeek.value -
            firstDayOfWeek.value +
            7
        ) % 7
    // Nulls mark blank cells. With a Sunday-first locale and a month starting on Wednesday, the
    // blank count is (3 - 7 + 7) % 7 = 3, so day 1 sits in the fourth column.
    val days = remember(month, leadingBlankDays) {
        List<LocalDate?>(leadingBlankDays) { null } +
            (1..month.lengthOfMonth()).map(month::atDay)
    }
    val monthTitle = remember(month, locale) {
        month.atDay(1).format(DateTimeFormatter.ofPattern("yyyy MMMM", locale))
    }

    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        Text(
            text = monthTitle,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.xs),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Row(Modifier.fillMaxWidth()) {
            weekDays.forEach { day ->
                Text(
                    text = day.getDisplayName(TextStyle.NARROW, locale),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // chunked(7) makes the rows. Only the last row can be shorter than seven.
        days.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                // hasContent and selectable are forced false for blank cells, so no date lookup or
                // selection check runs on null.
                week.forEach { date ->
                    CoShootCalendarDateCell(
                        date = date,
                        isBusinessToday = date == businessToday,
                        selected = date == selectedDate,
                        hasContent = date != null && date in datesWithContent,
                        selectable = date != null && canSelectCoShootDate(
                            date = date,
                            today = businessToday,
                            datesWithContent = datesWithContent,
                            availableCaptureHours = availableCaptureHours,
                        ),
                        locale = locale,
                        onClick = { date?.let(onSelectDate) },
                    )
                }
                // Pads a short last row with blank cells so every cell keeps a one-seventh width
                // from weight(1f).
                repeat(7 - week.size) {
                    CoShootCalendarDateCell(date = null)
                }
            }
        }
    }
}

/**
 * The defaults describe a blank cell: not clickable, no semantics, nothing drawn but the
 * background.
 */
@Composable
private fun RowScope.CoShootCalendarDateCell(
    date: LocalDate?,
    isBusinessToday: Boolean = false,
    selected: Boolean = false,
    hasContent: Boolean = false,
    selectable: Boolean = false,
    locale: Locale = Locale.getDefault(),
    onClick: () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    // A selected cell becomes a circle. The same shape is used for both the clip and the border.
    val shape = if (selected) CircleShape else ListenBondShapes.corner12
    // Null for blank cells, which also leaves the click label null.
    val selectionDescription = date?.format(
        DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", locale),
    )

    // clickable and semantics come before padding(2.dp), so the touch target is the full 48 dp
    // cell. The clip, background and border are inset and leave gaps between cells.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .clickable(
                enabled = date != null && selectable,
                onClickLabel = selectionDescription?.let { "选择$it" },
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // Blank cells get no description or selected state, so accessibility services have
                // nothing to report for them.
                if (date != null) {
                    // Markers are added in a fixed order: content, then today, then not
                    // selectable. isBusinessToday affects only this text, not the cell's look.
                    contentDescription = buildString {
                        append(selectionDescription)
                        if (hasContent) append("，有内容")
                        if (isBusinessToday) append("，今天")
                        if (!selectable) append("，不可选择")
                    }
                    // this.selected is needed because the parameter named selected hides the
                    // semantics property.
                    this.selected = selected
                }
            }
            .padding(2.dp)
            .clip(shape)
            .background(
                if (selected) {
                    colorScheme.primaryContainer
                } else {
                    colorScheme.surface
                },
            )
            .then(
                if (selected) {
                    Modifier.border(
                        ListenBondStroke.hairline,
                        colorScheme.primary,
                        shape,
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (date != null) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Selection takes precedence over content. A selected cell always uses
                // onPrimaryContainer, whatever its hasContent value.
                val textColor = when {
                    selected -> colorScheme.onPrimaryContainer
                    hasContent -> colorScheme.primary
                    else -> colorScheme.onSurface
                }
                Text(
                    text = date.dayOfMonth.toString(),
                    color = textColor,
                    fontSize = ListenBondTypeScale.font13,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // On a selected cell, the text colour no longer shows content, so this dot is the
                // only visual content cue there.
                if (selected && hasContent) {
                    Box(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(4.dp)
                            .clip(CircleShape)
                            .background(colorScheme.primary),
                    )
                }
            }
        }
    }
}
