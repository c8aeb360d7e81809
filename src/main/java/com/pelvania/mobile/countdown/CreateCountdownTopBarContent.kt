/*
 * Renders the create screen's save action and, on each click, may start one save through the view
 * model. All form values live in shared Compose states passed in, so this class only reads and
 * writes them. The save gate's generation counter tags each attempt. That tag, the job holder, the
 * saving flag and the error state are handed to CreateCountdownSaveResult, which is passed as the
 * onResult callback.
 */
package com.pelvania.mobile.countdown

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDate
import kotlinx.coroutines.Job

internal class CreateCountdownTopBarContent(
    private val saveEnabled: Boolean,
    private val saveScale: State<Float>,
    private val latestSurfaceActive: State<Boolean>,
    private val saveGate: CountdownCreateSaveGate,
    private val viewModel: CountdownViewModel,
    private val targetDate: LocalDate,
    private val saving: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val saveJob: MutableState<Job?>,
    private val isShared: MutableState<Boolean>,
    private val yearlyReminder: MutableState<Boolean>,
    private val hundredDayReminder: MutableState<Boolean>,
    private val latestOnSaved: State<() -> Unit>,
) {
    @Composable
    operator fun invoke() {
        CountdownTopBarAction(
            text = "保存倒数日",
            enabled = saveEnabled,
            scale = saveScale.value,
            onClick = {
                if (latestSurfaceActive.value && saveGate.active && !saving.value) {
                    // Clicks do nothing unless the surface is active, the gate is active and no
                    // save is running. The title is trimmed, so input of only spaces counts as
                    // empty and shows the error text instead of saving.
                    val trimmed = title.value.trim()
                    if (trimmed.isEmpty()) {
                        errorMessage.value = "请输入标题"
                    } else {
                        // Raising the generation before the call lets a result that carries an
                        // older token be told apart from the latest attempt. For example,
                        // generation 3 gives this save token 4.
                        val saveGeneration = saveGate.generation + 1
                        saveGate.generation = saveGeneration
                        // Saving is set before the call so that a second tap fails the guard while
                        // this save is in flight. The old error is cleared in the same step.
                        saving.value = true
                        errorMessage.value = null
                        // Any earlier job is cancelled before the new job replaces it in the
                        // shared holder, so the holder refers to one running save at a time.
                        saveJob.value?.cancel()
                        saveJob.value =
                            viewModel.saveEvent(
                                title = trimmed,
                                targetDate = targetDate,
                                isShared = isShared.value,
                                yearlyReminder = yearlyReminder.value,
                                hundredDayReminder = hundredDayReminder.value,
                                onResult = CreateCountdownSaveResult(
                                    latestSurfaceActive = latestSurfaceActive,
                                    saveGate = saveGate,
                                    saveToken = saveGeneration,
                                    saveJob = saveJob,
                                    saving = saving,
                                    latestOnSaved = latestOnSaved,
                                    errorMessage = errorMessage,
                                ),
                            )
                    }
                }
            },
            content = { Icon(Icons.Rounded.Check, contentDescription = null) },
        )
    }
}
