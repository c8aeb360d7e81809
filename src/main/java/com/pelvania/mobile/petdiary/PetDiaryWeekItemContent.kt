/*
 * Renders one date cell of a lazy list, using the index to look up its date in items. The cell
 * first finds the day's diary state in the month-keyed calendar map. If that gives nothing, it
 * uses fallbackCalendar, but only when that calendar's month matches the date. Colours follow the
 * priority selected, then has-entry, then plain. The cell carries its own semantics and a
 * pressable modifier that sends the date back through onSelectDate. Under the weekday label and
 * day number, a small dot appears only for days with unread content.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondPressable

internal class PetDiaryWeekItemContent(
    private val items: List<String>,
    private val calendars: Map<String, PetDiaryCalendarUi?>,
    private val fallbackCalendar: PetDiaryCalendarUi?,
    private val selectedDate: String,
    private val colorScheme: ColorScheme,
    private val colors: ListenBondColors,
    private val onSelectDate: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the list's item count must equal items.size.
        val date = items[index]
        // Calendars are keyed by the first seven characters of the date (its month).
        val day = calendars[date.take(7)]?.stateFor(date)
            ?: fallbackCalendar?.takeIf { it.month == date.take(7) }?.stateFor(date)
        // Selection is plain string equality, so items and selectedDate must use the same date
        // format.
        val selected = date == selectedDate
        val hasEntry = day?.hasVisibleDiary == true
        // Selected outranks has-entry, so a selected day with a diary still gets onPrimary, and a
        // null day counts as having no entry.
        val contentColor = when {
            selected -> colorScheme.onPrimary
            hasEntry -> colorScheme.onPrimaryContainer
            else -> colorScheme.onSurfaceVariant
        }
        // Uses the same priority as contentColor so text and background stay paired, for example
        // onPrimaryContainer text on accentSoft for an unselected day with an entry.
        val containerColor = when {
            selected -> colorScheme.primary
            hasEntry -> colors.accentSoft
            else -> colorScheme.surfaceContainerLow
        }
        // Modifier order matters here: clip comes before background so the fill follows the
        // rounded corners, and padding comes last so it sits inside the pressable area.
        Column(
            modifier =
                Modifier
                    .width(ListenBondSizing.journalWeekDayWidth)
                    .heightIn(min = ListenBondSizing.journalWeekDayHeight)
                    .clip(ListenBondShapes.corner22)
                    .background(containerColor)
                    .semantics(properties = PetDiaryWeekDaySemantics(date, selected, day))
                        .listenBondPressable(
                            feedback = ListenBondInteractionFeedback.Subtle,
                            semanticLabel = "选择$date",
                            onClick = PetDiaryWeekDaySelectClick(onSelectDate, date),
                        )
                        .padding(vertical = ListenBondSpacing.md),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = petDiaryWeekdayLabel(date),
                style = MaterialTheme.typography.labelSmall,
                color = contentColor,
                maxLines = 1,
            )
            // The day number comes from the last two characters with one leading zero removed, so
            // a date ending in 07 shows 7 and one ending in 10 stays 10.
            Text(
                text = date.takeLast(2).removePrefix("0"),
                style = MaterialTheme.typography.titleMedium,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The dot needs hasUnread to be exactly true, so a null day shows no dot.
            if (day?.hasUnread == true) {
                // When the cell is selected, the dot takes contentColor because a primary dot
                // would not show on the primary background.
                Box(
                    modifier =
                        Modifier
                            .size(ListenBondSpacing.xs)
                            .clip(CircleShape)
                            .background(if (selected) contentColor else colorScheme.primary),
                )
            }
        }
    }
}
