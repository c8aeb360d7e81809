/*
 * Shows a pending busy prompt's draft text in the body-medium style, coloured with the primary
 * text colour from the colors given at construction.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvania.mobile.app.ListenBondColors

internal class BusyPromptDraftText(
    private val prompt: PendingBusyPrompt,
    private val colors: ListenBondColors,

) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
        `it`: ListenBondColors,
    ) {
        // The text comes straight from the prompt, so an empty draft renders an empty Text
        // element.
        Text(
            text = prompt.draftText,
            color = colors.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

}
