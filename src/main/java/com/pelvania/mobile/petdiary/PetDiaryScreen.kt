/*
 * Shows the pet diary for one account from a per-account PetDiaryViewModel whose state flow drives
 * the whole screen. With no diary selected, it shows month navigation and then either a week strip
 * of days with that day's diary list or a scrolling list of months. Opening a diary swaps that
 * view out for its detail, with like and delete actions. Loads start from the initial diary id and
 * date and are cancelled when the surface goes inactive, and back closes an open diary first.
 */
package com.pelvania.mobile.petdiary

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.MobileShellBackDispatcher
import com.pelvania.mobile.app.rememberListenBondColors
import java.time.YearMonth

/**
 * The pet diary: a month of days that hold diaries, the diaries of the chosen day, and one diary
 * opened with its sections, a like and a delete.
 */
@Composable
fun PetDiaryScreen(
    accountId: String?,
    backDispatcher: MobileShellBackDispatcher?,
    initialDiaryId: String? = null,
    initialDiaryDate: String? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The key comes from accountId, so each account gets its own ViewModel in the store rather
    // than sharing state.
    val viewModel: PetDiaryViewModel = viewModel(key = petDiaryViewModelKey(accountId), factory = PetDiaryViewModel.factory(context))
    val state by viewModel.state.collectAsStateWithLifecycle()
    val isActiveSurface = LocalMobileSurfaceActive.current
    // Runs again whenever the view model or either initial value changes.
    LaunchedEffect(viewModel, initialDiaryId, initialDiaryDate) { viewModel.load(initialDiaryId, initialDiaryDate) }
    // Only the switch to inactive acts here; becoming active again calls nothing.
    LaunchedEffect(viewModel, isActiveSurface) { if (!isActiveSurface) viewModel.cancelActiveLoadsForInactiveSurface() }
    val selected = state.selectedDiary
    // The shell draws the title bar; its back and system back close an open diary before leaving.
    val backOwner = remember { Any() }
    // Keyed on the enabled flag, so opening or closing a diary, or a surface switch, unregisters
    // the old handler and registers a new one; the handler returns true after closing the diary.
    DisposableEffect(backDispatcher, isActiveSurface && selected != null) {
        backDispatcher?.register(owner = backOwner, enabled = isActiveSurface && selected != null) { viewModel.closeDiary(); true }
        onDispose { backDispatcher?.unregister(backOwner) }
    }
    Column(modifier = modifier.fillMaxSize()) {
        // The error and the notice both clear through consumeNotice when tapped.
        state.message?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.fillMaxWidth().clickable { viewModel.consumeNotice() }.padding(16.dp))
        }
        state.noticeMessage?.let { notice ->
            Text(notice, color = MaterialTheme.colorScheme.primary, modifier = Modifier.fillMaxWidth().clickable { viewModel.consumeNotice() }.padding(16.dp))
        }
        // One spinner stands for any of the three loads.
        if (state.initialLoading || state.loadingDay || state.detailLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(16.dp))
        }
        // An open diary replaces the whole calendar view.
        if (selected != null) {
            PetDiaryDetail(selected, deleting = state.deletingDiaryId == selected.id, feedbackSubmitting = state.feedbackSubmitting, viewModel = viewModel)
        } else {
            PetDiaryCalendar(state, viewModel)
        }
    }
}

@Composable
private fun ColumnScope.PetDiaryCalendar(state: PetDiaryUiState, viewModel: PetDiaryViewModel) {
    // selectedMonth must be in yyyy-MM form or parse throws; the buttons below pass back the same
    // form, with December of the year before as the month before January.
    val month = YearMonth.parse(state.selectedMonth)
    // Kept only in the composition, so the month list closes again when this screen leaves it.
    var showMonths by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { viewModel.changeMonth(month.minusMonths(1).toString()) }) { Text("上个月") }
        Text(formatPetDiaryMonthLabel(state.selectedMonth), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = { viewModel.changeMonth(month.plusMonths(1).toString()) }) { Text("下个月") }
        TextButton(onClick = { showMonths = !showMonths }) { Text(if (showMonths) "收起" else "月历") }
    }
    // The retry button appears only when loading failed and no calendar is held.
    if (state.loadError && state.calendar == null) {
        TextButton(onClick = { viewModel.retryCalendar(state.selectedMonth) }) { Text("重新加载") }
    }
    // Picking a day, from either view, also folds the month list away.
    val selectDate: (String) -> Unit = { date ->
        viewModel.selectDate(date)
        showMonths = false
    }
    if (showMonths) {
        TextButton(onClick = PetDiaryCalendarSelectTodayAction(selectDate)) { Text("今天") }
        // Months are listed newest first and each is requested as it comes into view.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            content = PetDiaryCalendarMonthList(
                monthCount = petDiaryCalendarMonthCount(),
                latestMonth = currentPetDiaryMonth(),
                calendars = state.calendarByMonth,
                loadingMonths = state.calendarLoadingMonths,
                failedMonths = state.calendarFailedMonths,
                selectedDate = state.selectedDate,
                onSelectDate = selectDate,
                onRetryMonth = { viewModel.retryCalendar(it) },
                onRequestMonth = { viewModel.requestCalendar(it) },
            ),
        )
        // While the month list is open, the week strip and the day's diary list are not shown.
        return
    }
    val weekDates = petDiaryWeekDates(state.selectedDate)
    // Colours are read here and passed into the item content.
    val weekDay = PetDiaryWeekItemContent(
        weekDates,
        state.calendarByMonth,
        state.calendar,
        state.selectedDate,
        MaterialTheme.colorScheme,
        rememberListenBondColors(),
        selectDate,
    )
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
        items(
            count = weekDates.size,
            key = PetDiaryWeekItemKey({ it }, weekDates),
            contentType = PetDiaryWeekItemContentType(PetDiaryWeekDayContentType, weekDates),
        ) { index -> weekDay(this, index) }
    }
    // Waiting for loadingDay keeps the empty message from showing while the day's diaries are
    // still arriving.
    if (state.diaries.isEmpty() && !state.loadingDay) {
        Text("${state.selectedDate} 没有日记", modifier = Modifier.padding(16.dp))
    }
    LazyColumn(modifier = Modifier.fillMaxWidth()) {
        // Keyed by diary id so rows keep their identity when the list changes.
        items(state.diaries, key = { it.id }) { diary ->
            Column(modifier = Modifier.fillMaxWidth().clickable { viewModel.openDiary(diary.id) }.padding(16.dp)) {
                Text(diary.title + if (diary.hasUnread) " · 未读" else "", style = MaterialTheme.typography.titleMedium)
                Text("${diary.diaryTypeLabel} · ${diary.author.displayName}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun PetDiaryDetail(diary: PetDiaryUi, deleting: Boolean, feedbackSubmitting: Boolean, viewModel: PetDiaryViewModel) {
    LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        item { PetDiaryDetailHeader(diary) }
        // One plain text block per section body.
        items(diary.sections.size) { index -> Text(diary.sections[index].body, modifier = Modifier.padding(vertical = 6.dp)) }
        item {
            Row {
                // Like is blocked while feedback is being sent or the diary is being deleted, and
                // delete is blocked while a deletion is running.
                TextButton(onClick = { viewModel.sendLikeFeedback() }, enabled = !feedbackSubmitting && !deleting) { Text("喜欢") }
                TextButton(onClick = { viewModel.deleteSelectedDiary() }, enabled = !deleting) { PetDiaryDetailDeleteIcon(rememberListenBondColors()) }
            }
        }
    }
}
