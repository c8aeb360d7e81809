/*
 * Shows a bottom-sheet calendar for picking a day, taking dates as ISO strings and handing the
 * chosen date back as an ISO string. LifeScreenCalendar parses its inputs, asks
 * lifeScreenCalendarMonths for a continuous run of months, and renders each as a
 * LifeScreenCalendarMonth grid in a lazy list. Each grid is built from LifeScreenCalendarDateCell
 * boxes, and lifeScreenCalendarDateSelectable decides which cells accept taps. Scrolling reports
 * the top visible month to the caller, and a change of selection scrolls that date's month into
 * view.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelvania.mobile.app.ListenBondCoralPrimitives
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

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A day is selectable only when selection is enabled, the cell holds a date, and that date is not
 * after businessToday. For example, if businessToday is the 10th, the 10th itself is selectable
 * but the 11th is not.
 */
internal fun lifeScreenCalendarDateSelectable(
    date: LocalDate?,
    businessToday: LocalDate,
    selectionEnabled: Boolean
): Boolean = selectionEnabled && date != null && !date.isAfter(businessToday)

/**
 * Every date parameter is an ISO string such as yyyy-MM-dd. Strings that are null, blank or
 * unparseable are replaced with fallbacks rather than rejected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LifeScreenCalendar(
    selectedDate: String?,
    businessToday: String?,
    datesWithContent: List<String>,
    selectionEnabled: Boolean = true,
    canSelectPreviousDate: Boolean = false,
    canSelectNextDate: Boolean = false,
    onSelectPreviousDate: () -> Unit = {},
    onSelectNextDate: () -> Unit = {},
    onMonthVisible: (String) -> Unit = {},
    onSelectDate: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val locale = Locale.getDefault()
    // A missing or malformed businessToday falls back to the device clock, so the grid always has
    // a "today" to cap selection.
    val today = remember(businessToday) { businessToday.parseLifeScreenDate() ?: LocalDate.now() }
    // With no usable selection the sheet treats today as selected, so there is always a
    // highlighted cell, a subtitle and a scroll target.
    val selected = remember(selectedDate, today) { selectedDate.parseLifeScreenDate() ?: today }
    val contentDates = remember(datesWithContent) {
        // Unparseable entries are dropped. The set gives each cell a cheap membership check, and
        // duplicates collapse.
        datesWithContent.mapNotNull { it.parseLifeScreenDate() }.toSet()
    }
    // Recomputed only when the selection, today or the content set changes. The result feeds both
    // the list and the two effects below.
    val months = remember(selected, today, contentDates) {
        lifeScreenCalendarMonths(
            selectedDate = selected,
            businessToday = today,
            datesWithContent = contentDates
        )
    }
    val listState = rememberLazyListState()
    // Keyed on the selection alone, so the list jumps to the selected month when the selection
    // changes. A change in the month range does not trigger a jump.
    LaunchedEffect(selected) {
        val index = months.indexOf(YearMonth.from(selected))
        if (index >= 0) listState.scrollToItem(index)
    }
    // Restarted whenever months changes, so an index is always looked up in the current list.
    // distinctUntilChanged reports a month once per change of the top item rather than on every
    // scroll frame, and the value sent is YearMonth's yyyy-MM form.
    LaunchedEffect(listState, months) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { index ->
                months.getOrNull(index)?.let { onMonthVisible(it.toString()) }
            }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = ListenBondSpacing.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = ListenBondSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Stepping to another day is left to the caller. Each arrow is enabled only when
                // selection is on and the caller allows that direction.
                IconButton(
                    onClick = onSelectPreviousDate,
                    enabled = selectionEnabled && canSelectPreviousDate,
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Filled.ChevronLeft, contentDescription = "上一天")
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "选择瞬间日期",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // Shows the effective selection, which may be the fallback today when
                    // selectedDate was unusable.
                    Text(
                        text = selected.format(DateTimeFormatter.ofPattern("yyyy年M月d日", locale)),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                IconButton(
                    onClick = onSelectNextDate,
                    enabled = selectionEnabled && canSelectNextDate,
                    modifier = Modifier.size(48.dp)
                ) {
                    Icon(Icons.Filled.ChevronRight, contentDescription = "下一天")
                }
                // Uses the same callback as dismissing the sheet itself, so both ways of closing
                // behave alike.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭日历")
                }
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(500.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3)
            ) {
                // Each item is keyed by its yyyy-MM string, which stays stable when the month list
                // is rebuilt, so items keep their identity across recompositions.
                items(months, key = { it.toString() }) { month ->
                    LifeScreenCalendarMonth(
                        month = month,
                        selectedDate = selected,
                        businessToday = today,
                        datesWithContent = contentDates,
                        selectionEnabled = selectionEnabled,
                        locale = locale,
                        onSelectDate = onSelectDate
                    )
                }
            }
        }
    }
}

/**
 * Builds an inclusive, gap-free list of months that covers a year on either side of the selection,
 * a year back from today, and every month with content. Example: selection and today both in June
 * of year Y with no content gives June Y-1 through June Y+1, which is 25 months.
 */
internal fun lifeScreenCalendarMonths(
    selectedDate: LocalDate,
    businessToday: LocalDate,
    datesWithContent: Set<LocalDate>
): List<YearMonth> {
    val selectedMonth = YearMonth.from(selectedDate)
    val todayMonth = YearMonth.from(businessToday)
    val oldestContent = datesWithContent.minOrNull()?.let(YearMonth::from)
    val newestContent = datesWithContent.maxOrNull()?.let(YearMonth::from)
    // With no content the fallback is selectedMonth, which can never win because selectedMonth
    // minus 12 is always earlier.
    val start = listOf(
        selectedMonth.minusMonths(12),
        todayMonth.minusMonths(12),
        oldestContent ?: selectedMonth
    ).minOrNull() ?: selectedMonth
    // The end reaches at least today's month, so the current month is always listed even when the
    // selection is far in the past.
    val end = listOf(
        selectedMonth.plusMonths(12),
        todayMonth,
        newestContent ?: selectedMonth
    ).maxOrNull() ?: selectedMonth
    // Start is always at least 24 months before end, so the count is positive. The range
    // 0..monthCount includes both endpoints.
    val monthCount = ChronoUnit.MONTHS.between(start, end).toInt().coerceAtLeast(0)
    return (0..monthCount).map { offset -> start.plusMonths(offset.toLong()) }
}

@Composable
internal fun LifeScreenCalendarMonth(
    month: YearMonth,
    selectedDate: LocalDate,
    businessToday: LocalDate,
    datesWithContent: Set<LocalDate>,
    selectionEnabled: Boolean,
    locale: Locale,
    onSelectDate: (String) -> Unit
) {
    // The first weekday comes from the locale, for example Sunday for Locale.US and Monday for
    // most European locales.
    val firstDayOfWeek = WeekFields.of(locale).firstDayOfWeek
    val weekDays = remember(locale, firstDayOfWeek) {
        // Rotates the ISO weekday numbers 1 to 7 to begin at the locale's first day. With SUNDAY
        // (7) first, offset 0 gives ((6+0)%7)+1 = 7, which is Sunday, and offset 1 gives 1, which
        // is Monday.
        List(7) { offset ->
            DayOfWeek.of(((firstDayOfWeek.value - 1 + offset) % 7) + 1)
        }
    }
    // Blank cells before the 1st so each date sits under its weekday.
    val leadingEmpty = (month.atDay(1).dayOfWeek.value - firstDayOfWeek.value + 7) % 7
    // Leading nulls followed by every day of the month. Example: a month whose 1st is a Wednesday
    // (3) with Monday (1) first gives (3-1+7)%7 = 2 blank cells.
    val days = remember(month, leadingEmpty) {
        List<LocalDate?>(leadingEmpty) { null } +
            (1..month.lengthOfMonth()).map { day -> month.atDay(day) }
    }
    val monthLabel = remember(month, locale) {
        month.atDay(1).format(DateTimeFormatter.ofPattern("yyyy年M月", locale))
    }
    Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs)) {
        Text(
            text = monthLabel,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.xs)
        )
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            weekDays.forEach { day ->
                Text(
                    text = day.getDisplayName(TextStyle.NARROW, locale),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center
                )
            }
        }
        // Splits the padded days into weeks of seven. Only the last week can be shorter.
        days.chunked(7).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Each cell gets its own flags. The click handler does nothing for blank cells,
                // and clickable also disables them.
                row.forEach { date ->
                    LifeScreenCalendarDateCell(
                        date = date,
                        selected = date == selectedDate,
                        hasContent = date != null && date in datesWithContent,
                        selectable = lifeScreenCalendarDateSelectable(
                            date = date,
                            businessToday = businessToday,
                            selectionEnabled = selectionEnabled
                        ),
                        isBusinessToday = date == businessToday,
                        locale = locale,
                        onClick = { date?.let { onSelectDate(it.toString()) } }
                    )
                }
                // Fills out a short last week with blank weighted cells so its columns line up
                // with the header. Full weeks add none.
                repeat(7 - row.size) { LifeScreenCalendarDateCell(null) }
            }
        }
    }
}

@Composable
private fun RowScope.LifeScreenCalendarDateCell(
    date: LocalDate?,
    selected: Boolean = false,
    hasContent: Boolean = false,
    selectable: Boolean = false,
    isBusinessToday: Boolean = false,
    locale: Locale = Locale.getDefault(),
    onClick: () -> Unit = {}
) {
    val colors = MaterialTheme.colorScheme
    // The selected day is drawn as a circle and every other day as a rounded square.
    val shape = if (selected) CircleShape else ListenBondShapes.corner12
    // The full date with its weekday name serves as both the click label and the spoken
    // description. It is null for blank cells.
    val dateLabel = date?.format(DateTimeFormatter.ofPattern("yyyy年M月d日 EEEE", locale))
    val tone = lifeScreenCalendarDateTone(hasContent, selected)
    // Modifier order matters here. clickable comes before padding, so the whole 48dp cell is the
    // touch target, while clipping and background come after padding, so the visible shape is
    // inset by 2dp.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(48.dp)
            .clickable(
                enabled = date != null && selectable,
                role = Role.Button,
                onClickLabel = dateLabel?.let { "选择$it" },
                onClick = onClick
            )
            .padding(2.dp)
            .clip(shape)
            .background(if (selected) colors.primaryContainer else colors.surface)
            .then(
                if (selected) {
                    Modifier.border(
                        width = ListenBondStroke.hairline,
                        color = colors.primary,
                        shape = shape
                    )
                } else {
                    Modifier
                }
            )
            .semantics(mergeDescendants = false) {
                // Blank cells get no description or selected state, so only real dates carry any
                // semantics.
                if (date != null) {
                    // The description starts with the full date, then appends markers in a fixed
                    // order for content, today and not selectable.
                    contentDescription = buildString {
                        append(dateLabel)
                        if (hasContent) append("，有内容")
                        if (isBusinessToday) append("，今天")
                        if (!selectable) append("，不可选择")
                    }
                    this.selected = selected
                }
            },
        contentAlignment = Alignment.Center
    ) {
        date?.let {
            // The text color is taken from the tone computed above, the content flag, the theme
            // primary color and the empty-date primitive.
            val textColor = lifeScreenCalendarDateColor(
                tone,
                hasContent,
                colors.primary,
                ListenBondCoralPrimitives.calendarEmptyDate
            )
            Text(
                text = it.dayOfMonth.toString(),
                fontSize = ListenBondTypeScale.font13,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * The string is trimmed, and null or blank input gives null. Any parse failure, such as a non-ISO
 * format, is caught by runCatching and also gives null, so callers only see a date or null.
 */
private fun String?.parseLifeScreenDate(): LocalDate? =
    this?.trim().orEmpty().takeIf(String::isNotEmpty)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
