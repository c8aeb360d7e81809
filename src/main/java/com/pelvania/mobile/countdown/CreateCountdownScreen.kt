/*
 * Builds the create-countdown form and owns all of its state: title, ISO target date, two reminder
 * switches, sharing, error text, saving flag, the running save job and whether the date picker is
 * open. The top bar's save action and the list rows receive these state holders directly and write
 * into them. Callbacks that outlive a composition read the surface flag and onSaved through
 * rememberUpdatedState holders. A save gate mirrors whether the surface is active and is handed,
 * together with the save job, to a disposable effect. The date picker writes its pick back as an
 * ISO string that the next composition parses.
 */
package com.pelvania.mobile.countdown

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondSecondaryTopBar
import com.pelvania.mobile.app.LocalMobileSurfaceActive
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.Job

/** The create-countdown form: title, date, reminders and sharing, saved through the view model. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateCountdownScreen(
    viewModel: CountdownViewModel,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    counterpartyGender: String? = null,
    modifier: Modifier = Modifier,
) {
    val isActiveSurface = LocalMobileSurfaceActive.current
    // Lambdas built in earlier compositions read this holder, so they see whether the surface is
    // active now rather than the value captured when they were created.
    val latestSurfaceActive = rememberUpdatedState(isActiveSurface)
    // Keeps the newest onSaved reachable from a save that finishes after the caller has passed a
    // different callback.
    val latestOnSaved = rememberUpdatedState(onSaved)
    val motionProfile = rememberListenBondMotionProfile()
    val title = remember(calculation = CreateCountdownTitleState)
    val targetDateIso = remember(calculation = TargetDateIsoState)
    val yearlyReminder = remember(calculation = CreateCountdownYearlyReminderState)
    val hundredDayReminder = remember(calculation = HundredDayReminderState)
    val isShared = remember(calculation = IsSharedState)
    // Null means no error is shown.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Holds the running save coroutine, if any, so the disposable effect below can reach it.
    val saveJob = remember { mutableStateOf<Job?>(null) }
    val showDatePicker = remember { mutableStateOf(false) }
    val saveGate = remember { CountdownCreateSaveGate() }
    // Runs after every successful composition, so the gate's active flag always tracks the current
    // surface state.
    SideEffect { saveGate.active = isActiveSurface }
    // Keyed on the gate, which is remembered once, so this effect is set up once per time the
    // screen enters composition. Its cleanup is built from the gate and the job holder.
    DisposableEffect(saveGate) { CountdownSaveDisposable(saveGate, saveJob) }
    // Parsed again on every recomposition. A stored value that is not ISO yyyy-MM-dd makes
    // LocalDate.parse throw here.
    val targetDate = LocalDate.parse(targetDateIso.value)
    // Shrinks the save action to 90% while a save is in flight and springs it back to full size
    // afterwards.
    val saveScale = animateFloatAsState(if (saving.value) 0.9f else 1f, label = "countdown-save-scale")
    Column(modifier = modifier.fillMaxSize()) {
        // The back action is built from the current surface flag, so it is rebuilt whenever that
        // flag changes.
        ListenBondSecondaryTopBar(
            title = "创建倒数日",
            onBack = CreateCountdownBackAction(isActiveSurface, onBack),
            actions = {
                CreateCountdownTopBarContent(
                    saveEnabled = isActiveSurface && !saving.value,
                    saveScale = saveScale,
                    latestSurfaceActive = latestSurfaceActive,
                    saveGate = saveGate,
                    viewModel = viewModel,
                    targetDate = targetDate,
                    saving = saving,
                    title = title,
                    errorMessage = errorMessage,
                    saveJob = saveJob,
                    isShared = isShared,
                    yearlyReminder = yearlyReminder,
                    hundredDayReminder = hundredDayReminder,
                    latestOnSaved = latestOnSaved,
                )()
            },
        )
        // weight(1f) lets the list take all height left under the top bar. The content builder
        // receives the Column scope (this) along with every state holder it reads or writes.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            content = CountdownLazyColumnContent(
                latestSurfaceActive, title, errorMessage, targetDate, showDatePicker, yearlyReminder,
                hundredDayReminder, counterpartyGender, isShared, this, motionProfile,
            ),
        )
    }
    // The picker state exists only while the dialog is shown. Reopening the dialog starts again
    // from the current target date.
    if (showDatePicker.value) {
        // Passes the date as UTC midnight because Long.toLocalDate reads millis back in UTC. The
        // day therefore survives the round trip whatever the device's time zone is.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = targetDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        // Tapping outside and pressing cancel use the same dismiss handler. Only the confirm
        // handler receives the picker state and the ISO date holder.
        DatePickerDialog(
            onDismissRequest = DatePickerDismiss(latestSurfaceActive, showDatePicker),
            confirmButton = {
                TextButton(onClick = DatePickerConfirm(latestSurfaceActive, datePickerState, targetDateIso, showDatePicker)) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = DatePickerDismiss(latestSurfaceActive, showDatePicker)) { Text("取消") } },
        ) { DatePicker(state = datePickerState) }
    }
}

/**
 * Each item wrapper builds its content holder from the shared state and invokes it inside the lazy
 * item scope.
 */
@Composable
internal fun LazyItemScope.TitleItem(
    latestSurfaceActive: androidx.compose.runtime.State<Boolean>,
    title: androidx.compose.runtime.MutableState<String>,
    errorMessage: androidx.compose.runtime.MutableState<String?>,
) = with(TitleFieldContent(latestSurfaceActive, title, errorMessage)) { invoke() }

/**
 * The row shows the parsed date. It receives the picker flag so it can open the dialog.
 */
@Composable
internal fun LazyItemScope.TargetDateItem(
    targetDate: LocalDate,
    latestSurfaceActive: androidx.compose.runtime.State<Boolean>,
    showDatePicker: androidx.compose.runtime.MutableState<Boolean>,
) = with(DateSelectorContent(targetDate, latestSurfaceActive, showDatePicker)) { invoke() }

@Composable
internal fun LazyItemScope.PreviewItem(targetDate: LocalDate) = with(CountdownPreviewContent(targetDate)) { invoke() }

@Composable
internal fun LazyItemScope.YearlyReminderItem(
    latestSurfaceActive: androidx.compose.runtime.State<Boolean>,
    yearlyReminder: androidx.compose.runtime.MutableState<Boolean>,
) = with(YearlyReminderContent(latestSurfaceActive, yearlyReminder)) { invoke() }

/** The card as it will look on the chosen date. */
@Composable
internal fun CountdownCreatePreview(targetDate: LocalDate) {
    // The preview uses a fixed placeholder title, not the text typed into the form.
    CountdownCard(title = "倒数日预览", targetDate = targetDate, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
}

/** The chosen date with an action that opens the date picker. */
@Composable
internal fun CountdownDateSelector(date: LocalDate, onEditDate: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("目标日期", modifier = Modifier.weight(1f))
        // The button shows the formatted date and opens the picker when pressed.
        TextButton(onClick = onEditDate) { Text(countdownTargetDateLabel(date)) }
    }
}

/** A labelled switch row of the create form. */
@Composable
internal fun CountdownSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    supportingText: String? = null,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label)
            // The second line is drawn only when supporting text is given.
            supportingText?.let { Text(it) }
        }
        // The switch is controlled: it shows the new position only after onCheckedChange updates
        // the state behind checked.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** The share row's title names the partner by gender, "TA" when it is unknown. */
internal fun countdownShareTargetTitle(counterpartyGender: String?): String =
    when (counterpartyGender?.trim()?.lowercase()) {
        "male" -> "与他共享"
        "female" -> "与她共享"
        else -> "与 TA 共享"
    }

/** The date picker reports UTC midnight of the picked day. */
internal fun Long.toLocalDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()
