/*
 * Shows a modal dialog for writing a short caption for one date and hour. It has a title row with
 * a close button, a time label, a text field, and cancel and save buttons. The caller owns all
 * state: text, saving flag and error message come in as parameters, and edits, dismissal and save
 * go out through callbacks. While saving is true, every way out of the dialog and every input is
 * disabled, so the caller must set it back to false when the save ends, whether it succeeded or
 * failed.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pelvania.mobile.app.ListenBondElevation

import java.time.LocalDate
import java.time.format.DateTimeFormatter

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
internal fun CoShootCaptionEditor(
    date: LocalDate,
    hour: Int,
    value: String,
    saving: Boolean,
    errorMessage: String?,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSave: () -> Unit
) {
    // Remembered so the same requester survives recomposition; the LaunchedEffect and the text
    // field's focusRequester modifier must share this one instance.
    val focusRequester = remember { FocusRequester() }
    // Can be null, which is why the effect below calls show() with a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Back presses, outside taps and dismiss requests are all ignored while saving. With
    // usePlatformDefaultWidth off, the Surface's fillMaxWidth minus 24dp side padding sets the
    // width instead of the platform dialog width.
    Dialog(
        onDismissRequest = {
            if (!saving) onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = !saving,
            dismissOnClickOutside = !saving
        )
    ) {
        // Keyed on Unit, so focus and keyboard are requested once on entry, not on every
        // recomposition. If there is no keyboard controller, only focus is requested. It runs in
        // the dialog's content, once the field with the focus requester is composed.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
        // imePadding comes before heightIn, so the keyboard inset is added outside the 600dp
        // height cap rather than eating into it.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .imePadding()
                .heightIn(max = 600.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = ListenBondElevation.level3
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                CaptionEditor(
                    focusRequester = focusRequester,
                    saving = saving,
                    onSave = onSave,
                    value = value,
                    onValueChange = onValueChange,
                    errorMessage = errorMessage,
                    onDismiss = onDismiss,
                    date = date,
                    hour = hour
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.CaptionEditor(
    focusRequester: FocusRequester,
    saving: Boolean,
    onSave: () -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    errorMessage: String?,
    onDismiss: () -> Unit,
    date: LocalDate,
    hour: Int
) {
    // weight(1f) gives the title only the width the close button leaves, so a long title
    // ellipsizes after two lines instead of pushing the button out.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "写一句现场注释",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // The spoken name comes from CaptionEditorCloseSemantics, and the icon's own description
        // is null, so the button is announced once.
        IconButton(
            onClick = onDismiss,
            enabled = !saving,
            modifier = Modifier.semantics(properties = CaptionEditorCloseSemantics)
        ) {
            Icon(Icons.Rounded.Close, contentDescription = null)
        }
    }
    Spacer(Modifier.size(8.dp))
    CaptionTimeLabel(date, hour)
    Spacer(Modifier.size(22.dp))
    CaptionInput(focusRequester, saving, onSave, value, onValueChange, errorMessage)
    Spacer(Modifier.size(20.dp))
    CaptionActions(saving, onDismiss, onSave)
}

@Composable
private fun CaptionTimeLabel(date: LocalDate, hour: Int) {
    // The month and day are unpadded and the hour is zero-padded to two digits, e.g. hour 7 gives
    // "07:00". Hour is not range-checked, so 123 would print "123:00".
    Text(
        text = date.format(DateTimeFormatter.ofPattern("yyyy年M月d日")) +
            " " + hour.toString().padStart(2, '0') + ":00",
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Text field for the caption. Edits go through CaptionEditorTextChange before reaching the caller,
 * so the caller only ever receives normalized text of at most 40 characters.
 */
@Composable
private fun CaptionInput(
    focusRequester: FocusRequester,
    saving: Boolean,
    onSave: () -> Unit,
    value: String,
    onValueChange: (String) -> Unit,
    errorMessage: String?
) {
    OutlinedTextField(
        value = value,
        onValueChange = CaptionEditorTextChange(onValueChange),
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        enabled = !saving,
        minLines = 1,
        maxLines = 2,
        label = { Text("现场注释") },
        placeholder = { Text("只写这个时刻的感受") },
        supportingText = { CaptionSupportingText(errorMessage, value) },
        isError = !errorMessage.isNullOrBlank(),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = CaptionEditorImeAction(saving, onSave)),
        singleLine = false
    )
}

@Composable
private fun CaptionSupportingText(errorMessage: String?, value: String) {
    // The supporting slot shows either the error or the length counter, never both; the error
    // replaces the counter while it is set.
    if (errorMessage.isNullOrBlank()) {
        CaptionLengthLabel(value)
    } else {
        Text(
            text = errorMessage,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.error
        )
    }
}

@Composable
private fun CaptionActions(
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit
) {
    // Both buttons get equal weight, so they split the row evenly, and both are disabled while
    // saving.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onDismiss, enabled = !saving, modifier = Modifier.weight(1f)) {
            Spacer(Modifier.size(4.dp))
            Text("取消")
        }
        Button(onClick = onSave, enabled = !saving, modifier = Modifier.weight(1f)) {
            SaveButtonContent(saving)
        }
    }
}
