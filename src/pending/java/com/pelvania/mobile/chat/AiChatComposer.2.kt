package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondImeAwareInput

// Text field with an optional frame; gaining focus calls onActivated, the IME send action calls onSend.
// Null sizes fall back to the chat composer defaults.
@Composable
private fun AiGlassInputField(
    value: String,
    enabled: Boolean,
    placeholder: String,
    focusRequester: FocusRequester? = null,
    framed: Boolean = true,
    minHeight: Dp? = null,
    maxHeight: Dp? = null,
    verticalPadding: Dp? = null,
    maxLines: Int = 3,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit,
    onActivated: () -> Unit = {},
    onSend: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.large
    val resolvedMinHeight = minHeight ?: chatComposerInputMinHeight
    val resolvedMaxHeight = maxHeight ?: chatComposerInputMaxHeight
    val resolvedVerticalPadding = verticalPadding ?: chatComposerInputVerticalPadding
    // Height bounds come before padding, so they count the padding too. With a 48.dp minimum and
    // 12.dp vertical padding, the text area gets at least 24.dp. Padding comes after clip and
    // background, so the fill reaches the frame edge.
    val fieldModifier = modifier
        .defaultMinSize(minHeight = resolvedMinHeight)
        .heightIn(max = resolvedMaxHeight)
        .clip(shape)
        .let {
            // An unframed field is still clipped to the shape, but it has no fill or border, and
            // its horizontal inset drops from 14.dp to 4.dp.
            if (framed) {
                it
                    .background(colorScheme.surfaceContainerLow)
                    .border(ListenBondStroke.hairline, colorScheme.outline, shape)
            } else {
                it
            }
        }
        .padding(horizontal = if (framed) 14.dp else 4.dp, vertical = resolvedVerticalPadding)
    // CenterStart centers a single line vertically when the minimum height is taller than the
    // text.
    Box(modifier = fieldModifier, contentAlignment = Alignment.CenterStart) {
        // onActivated runs every time focus is gained, including focus moved through
        // focusRequester. A maxLines of 1 switches to single-line mode.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (focusRequester != null) Modifier.focusRequester(focusRequester)
                    else Modifier
                )
                .onFocusChanged { if (it.isFocused) onActivated() }
                .listenBondImeAwareInput(),
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodyMedium.merge(
                TextStyle(color = colorScheme.onSurface, fontWeight = FontWeight.Normal)
            ),
            cursorBrush = SolidColor(colorScheme.primary),
            singleLine = maxLines == 1,
            maxLines = maxLines,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { onSend() })
        ) { innerTextField ->
            if (value.isBlank()) {
                // Whitespace-only text still counts as blank, so the placeholder stays visible.
                Text(
                    text = placeholder,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colorScheme.onSurfaceVariant
                )
            }
            // This must always be called, or the editable text is never drawn.
            innerTextField()
        }
    }
}
