/*
 * Small pieces of the pet diary calendar: weekday and status labels for a day, an author chip, and
 * one month drawn as rows of day cells. The month composable chooses between its calendar, a retry
 * button and a spinner. It turns each day with a visible diary into a pressable cell that reports
 * its diaryProductDate through onSelectDate.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.listenBondPressable
import java.time.LocalDate

/**
 * Order must follow DayOfWeek.value, Monday 1 through Sunday 7, since the label is read at value
 * minus one.
 */
private val PET_DIARY_WEEKDAY_LABELS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/** "周三" for a Wednesday; an unparsable date gives an empty label. */
internal fun petDiaryWeekdayLabel(date: String): String =
    runCatching { PET_DIARY_WEEKDAY_LABELS[LocalDate.parse(date).dayOfWeek.value - 1] }.getOrDefault("")

/**
 * Unread wins over a plain diary, and a null day reads as having none.
 */
internal fun petDiaryWeekDayStatus(day: PetDiaryDayStateUi?): String = when {
    day?.hasUnread == true -> "有未读日记"
    day?.hasVisibleDiary == true -> "有日记"
    else -> "没有日记"
}

/**
 * Shows petTag, or displayName when petTag is empty or only whitespace.
 */
@Composable
internal fun PetDiaryAuthorTag(author: PetDiaryAuthorUi) {
    Text(
        text = author.petTag.ifBlank { author.displayName },
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = Modifier
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 10.dp, vertical = 2.dp),
    )
}

/**
 * One month of the calendar list: its label, then a spinner, a retry button or the Sunday-first
 * weeks, where days that hold diaries can be chosen.
 */
@Composable
internal fun PetDiaryCalendarMonth(
    month: String,
    calendar: PetDiaryCalendarUi?,
    isLoading: Boolean,
    hasFailed: Boolean,
    selectedDate: String,
    onSelectDate: (String) -> Unit,
    onRetry: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(formatPetDiaryMonthLabel(month), style = MaterialTheme.typography.titleMedium)
        // A loaded calendar wins over the failed and loading flags, and failure wins over loading;
        // with none of the three, only the month label shows.
        when {
            calendar != null -> petDiaryCalendarWeeks(calendar).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    week.forEach { day ->
                        val selected = day?.diaryProductDate == selectedDate
                        // Clipping before the background makes the selected fill a circle, and
                        // weight gives the cells of a row equal widths.
                        val cellModifier = Modifier.weight(1f).padding(2.dp).clip(CircleShape).let {
                            if (selected) it.background(MaterialTheme.colorScheme.primary) else it
                        }
                        Box(
                            modifier = if (day?.hasVisibleDiary == true) {
                                cellModifier.listenBondPressable(onClick = { onSelectDate(day.diaryProductDate) })
                            } else {
                                cellModifier
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The day number is the date's last two digits without a leading zero,
                            // so a date ending in -07 shows 7, or 7• when it has unread diaries; a
                            // filler cell shows nothing.
                            Text(
                                text = day?.diaryProductDate?.takeLast(2)?.removePrefix("0").orEmpty() +
                                    if (day?.hasUnread == true) "•" else "",
                                textAlign = TextAlign.Center,
                                color = when {
                                    selected -> MaterialTheme.colorScheme.onPrimary
                                    day?.hasVisibleDiary == true -> MaterialTheme.colorScheme.primary
                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                },
                                modifier = Modifier.padding(vertical = 6.dp),
                            )
                        }
                    }
                }
            }
            hasFailed -> TextButton(onClick = onRetry) { Text("重新加载") }
            isLoading -> CircularProgressIndicator(modifier = Modifier.padding(8.dp))
        }
    }
}
