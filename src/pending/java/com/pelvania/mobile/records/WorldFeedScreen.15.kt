package com.pelvania.mobile.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelvania.mobile.app.ListenBondTextAction

@Composable
private fun InlineDeleteAction(
    label: String,
    onDeleteRequested: () -> Unit,
) {
    // Zero content padding keeps the destructive action flush with the surrounding inline content.
    ListenBondTextAction(
        onClick = onDeleteRequested,
        destructive = true,
        contentPadding = PaddingValues(0.dp),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * onClose handles both dialog dismissal and the composer's close action.
 */
@Composable
private fun WorldComposerScreen(
    draft: WorldComposerDraft,
    personalMode: Boolean = false,
    onClose: () -> Unit,
    onTextChange: (String) -> Unit,
    onRemoveMedia: (String) -> Unit,
    onAddMedia: () -> Unit,
    onPublish: () -> Unit,
    publishEnabled: Boolean,
) {
    // Full-screen dialog that draws behind the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The screen color is applied both as a background and as the Surface color, so the
        // full-size area behind the system bars is filled too.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .background(PairWorldPalette.Screen),
            color = PairWorldPalette.Screen,
        ) {
            // personalMode only switches the composer to forced light chrome; every other value is
            // passed through unchanged.
            WorldComposerContent(
                onClose = onClose,
                onPublish = onPublish,
                publishEnabled = publishEnabled,
                draft = draft,
                onTextChange = onTextChange,
                onAddMedia = onAddMedia,
                onRemoveMedia = onRemoveMedia,
                forceLightChrome = personalMode,
            )
        }
    }
}
