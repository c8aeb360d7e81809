package com.pelvania.mobile.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.ListenBondTextAction
import kotlin.Unit

// Timeline feedback card: a surface holding a title, a message and two text actions.
@Composable
private fun TimelineFeedbackCard(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Padding sits in the Surface modifier, so it insets the whole card, border included, from its
    // container by xl3 on every side while still filling the width.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
        shape = PairWorldShape.section,
        color = PairWorldPalette.surface,
        border = BorderStroke(ListenBondStroke.hairline, PairWorldPalette.divider),
    ) {
        // Inner xl4 padding keeps the text clear of the hairline border; lg spacing applies
        // between title, message and the action row.
        Column(
            modifier = Modifier.padding(ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                color = PairWorldPalette.ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                message,
                style = MaterialTheme.typography.bodySmall,
                color = PairWorldPalette.inkMuted,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
            ) {
                // The caller's action comes first; its label and handler are both supplied by the
                // caller.
                ListenBondTextAction(
                    onClick = onAction,
                ) {
                    Text(actionLabel)
                }
                ListenBondTextAction(
                    onClick = onDismiss,
                ) {
                    // Unlike actionLabel, this label is a fixed literal, so callers cannot change
                    // the dismiss text.
                    Text("刪除")
                }
            }
        }
    }
}
