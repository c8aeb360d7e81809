/*
 * Reads the capsule settings once per request scope, lets the user edit a local copy and writes it
 * back on save. Reading and saving run on the IO dispatcher inside runCatching, and either failure
 * becomes a message in the dialog. While a save runs, dismissing and both buttons are blocked. The
 * hour rows keep the start hour no later than the end hour.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.toLifeCapsuleRequestScopeOrNull
import com.pelvania.mobile.records.LifeCapsuleSettings
import com.pelvania.mobile.records.LifeFeaturesTransportRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 显示设置 of 同拍: the account's life capsule settings (the reminder and the capture hours, start to end
 * inclusive), read with today's day and saved through updateLifeCapsuleSettings; [onSaved] follows a save.
 */
@Composable
internal fun SharedMomentsLifeSettingsDialog(scope: CoShootScope, onDismiss: () -> Unit, onSaved: () -> Unit) {
    // The transport is built from the application context and remembered per context.
    val context = LocalContext.current.applicationContext
    val transport = remember(context) { LifeFeaturesTransportRepository.fromContext(context) }
    val requestScope = remember(scope) { scope.toLifeCapsuleRequestScopeOrNull() }
    var settings by remember { mutableStateOf<LifeCapsuleSettings?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Runs again when the request scope changes. A null request scope fails at !! inside
    // runCatching, so it shows the same read error.
    LaunchedEffect(requestScope) {
        runCatching { withContext(Dispatchers.IO) { transport.getLifeCapsuleToday(requestScope!!).lifeCapsule.settings } }
            .onSuccess { settings = it }.onFailure { message = "暂时无法读取设置，请稍后再试。" }
    }
    // A step button is enabled only if the hour it would set is in range. The label pads the hour,
    // so 7 shows as 07:00.
    @Composable
    fun hourRow(label: String, hour: Int, range: IntRange, onChange: (Int) -> Unit) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("$label %02d:00".format(hour), Modifier.weight(1f))
        ListenBondTextAction({ onChange(hour - 1) }, Modifier.semantics { contentDescription = "${label}提前" }, enabled = hour - 1 in range) { Text("−") }
        ListenBondTextAction({ onChange(hour + 1) }, Modifier.semantics { contentDescription = "${label}推后" }, enabled = hour + 1 in range) { Text("+") }
    }
    // Outside taps and back do nothing while a save is running.
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text("显示设置") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm)) {
                // The controls appear once the settings have loaded. Each change replaces settings
                // with a copy, and nothing is sent until save.
                settings?.let { s ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("同拍提醒", Modifier.weight(1f))
                        Switch(s.reminderEnabled, { settings = s.copy(reminderEnabled = it) }, Modifier.semantics { contentDescription = "同拍提醒" })
                    }
                    // The ranges tie the two hours together. With start 9 and end 18, start may go
                    // up to 18 and end down to 9. At start 18 the start row's + is disabled,
                    // because 19 is outside 0..18.
                    hourRow("开始时段", s.reminderStartHour, 0..s.reminderEndHour) { settings = s.copy(reminderStartHour = it) }
                    hourRow("结束时段", s.reminderEndHour, s.reminderStartHour..23) { settings = s.copy(reminderEndHour = it) }
                }
                (message ?: "正在读取设置…".takeIf { settings == null })?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            ListenBondPrimaryButton(onClick = {
                val s = settings ?: return@ListenBondPrimaryButton
                saving = true
                coroutineScope.launch {
                    // Saves the edited copy captured at tap time; success calls onSaved, and
                    // failure shows the save error.
                    runCatching { withContext(Dispatchers.IO) { transport.updateLifeCapsuleSettings(s.reminderEnabled, s.reminderStartHour, s.reminderEndHour, requestScope) } }
                        .onSuccess { onSaved() }.onFailure { message = "保存失败，请稍后重试。" }
                    // Cleared on success and failure alike, so the dialog unblocks either way.
                    saving = false
                }
            }, enabled = settings != null && !saving) { Text("保存") }
        },
        dismissButton = { ListenBondTextAction(onClick = onDismiss, enabled = !saving) { Text("取消") } },
    )
}
