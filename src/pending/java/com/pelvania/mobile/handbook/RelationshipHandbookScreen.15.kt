package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.pelvania.mobile.app.listenBondImeAwareInput

// Rendering of one notebook input item: its lead glyph, its text field, its placeholder
// and the effects that keep the field in step with the item.
// Members used here that are declared elsewhere:
//   private fun measuredNotebookBaselineOffset(textMeasurer: TextMeasurer, style: TextStyle, metrics: PaperLayoutMetrics): Float
//   private fun Modifier.alignNotebookBaseline(desiredBaselinePx: Float): Modifier
//   private fun NotebookLeadGlyphSlot(glyph: NotebookLeadGlyph)

private val LocalRelationshipHandbookPalette = staticCompositionLocalOf<RelationshipHandbookPalette> {
    // Used when no palette is provided further up the tree.
    lightRelationshipHandbookPalette()
}

@Composable
private fun NotebookRenderedInputItem(
    item: NotebookInputItem,
    metrics: PaperLayoutMetrics,
    measurer: TextMeasurer
) {
    val palette = LocalRelationshipHandbookPalette.current
    val density = LocalDensity.current
    val fontScale = density.fontScale
    val keyboardController = LocalSoftwareKeyboardController.current
    // Shares the keys of the field state, so a rebuilt field gets a fresh requester.
    val focusRequester = remember(item.identity, item.initialCursorOffset) { FocusRequester() }
    val scrollState = rememberScrollState()
    // One line pitch per slot, e.g. a 60 px pitch at density 2 is 30 dp, so 3 slots give 90 dp.
    val height = with(density) { metrics.linePitchPx.toDp() } * item.lineSlots
    val lineHeightSp = paperLineHeightSp(metrics.linePitchPx, density.density, fontScale).sp
    val entryStyle = notebookEntryTextStyle.copy(color = palette.ink, lineHeight = lineHeightSp)
    val promptStyle = notebookPromptTextStyle.copy(color = palette.promptInk, lineHeight = lineHeightSp)
    val baselineOffset = measuredNotebookBaselineOffset(measurer, entryStyle, metrics)
    val promptBaselineOffset = measuredNotebookBaselineOffset(measurer, promptStyle, metrics)
    // Keyed on identity and initial cursor offset, so a new item or a new requested offset
    // rebuilds the field state. A null offset puts the cursor at the end; others are clamped to
    // the text, e.g. offset 7 on "abc" gives 3.
    var localValue by remember(item.identity, item.initialCursorOffset) {
        val cursor = item.initialCursorOffset?.coerceIn(0, item.value.length) ?: item.value.length
        mutableStateOf(
            TextFieldValue(
                text = item.value,
                selection = TextRange(cursor)
            )
        )
    }

    // Only replaces the local value when the item's text differs, so echoes of the field's own
    // edits keep the current selection and composition. An outside change moves the cursor to the
    // end.
    LaunchedEffect(item.identity, item.value) {
        if (localValue.text != item.value) {
            localValue = TextFieldValue(
                text = item.value,
                selection = TextRange(item.value.length)
            )
        }
    }
    // Re-runs whenever the item, the requested offset or the flag changes, so each new placement
    // can take focus again. The keyboard controller may be absent, in which case only focus is
    // requested.
    LaunchedEffect(item.identity, item.initialCursorOffset, item.autoFocus) {
        if (item.autoFocus) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            NotebookLeadGlyphSlot(
                glyph = item.leadGlyph
            )
            // The local value is set before the text is reported; the selection never leaves this
            // composable.
            BasicTextField(
                value = localValue,
                onValueChange = {
                    localValue = it
                    item.onValueChange(it.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .then(
                        if (item.isScrollable) {
                            Modifier.verticalScroll(scrollState)
                        } else {
                            Modifier
                        }
                    )
                    .focusRequester(focusRequester)
                    .listenBondImeAwareInput()
                    .alignNotebookBaseline(baselineOffset),
                textStyle = entryStyle,
                maxLines = Int.MAX_VALUE,
                cursorBrush = SolidColor(palette.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = {
                        keyboardController?.hide()
                        item.onSubmit()
                    }
                ),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Tests the item's value rather than the local text, and a blank
                        // placeholder draws nothing. The placeholder is drawn before the inner
                        // field so typed text sits on top.
                        if (item.value.isBlank()) {
                            item.placeholder
                                ?.takeIf { it.isNotBlank() }
                                ?.let { placeholder ->
                                    Text(
                                        text = placeholder,
                                        style = promptStyle,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .alignNotebookBaseline(promptBaselineOffset),
                                        maxLines = Int.MAX_VALUE,
                                        overflow = TextOverflow.Clip
                                    )
                                }
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
}

private val notebookEntryTextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold
)

private val notebookPromptTextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold
)
