/*
 * Small composables the call screens are assembled from: a circular hero, a connection status
 * card, a notice pill, a row of quick-action toggles, the incoming accept/decline bar and a
 * hang-up button. None of them keeps its own state; each one draws from its parameters and reports
 * taps through callbacks. The buttons that start a call action take actionInFlight and disable
 * themselves while it is true, so a second tap cannot be sent before the first settles.
 */
package com.pelvania.mobile.call

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pelvania.mobile.app.ListenBondSpacing

@Composable
internal fun CallHero(
    icon: ImageVector,
    label: String?,
    avatarUrl: String?,
    iconColor: Color,
    backgroundColor: Color,
) {
    // The icon is drawn first, and the avatar, when its URL is not blank, is layered over it in
    // the same 112 dp circle.
    Box(
        modifier = Modifier.size(112.dp).clip(CircleShape).background(backgroundColor),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = label, tint = iconColor, modifier = Modifier.size(48.dp))
        if (!avatarUrl.isNullOrBlank()) {
            AsyncImage(
                model = avatarUrl,
                contentDescription = label,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(112.dp).clip(CircleShape),
            )
        }
    }
}

@Composable
internal fun NativeCallConnectionStatusCard(
    presentation: NativeCallConnectionPresentation,
    modifier: Modifier = Modifier,
) {
    // The card's presentation.semanticLabel becomes its content description, set on the card
    // itself.
    Card(modifier = modifier.semantics { contentDescription = presentation.semanticLabel }) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        ) {
            Text(presentation.label, style = MaterialTheme.typography.titleMedium)
            // A blank detail string leaves out the second line entirely.
            if (presentation.detail.isNotBlank()) {
                Text(presentation.detail, style = MaterialTheme.typography.bodyMedium)
            }
            // An indeterminate bar is shown only while the presentation is busy.
            if (presentation.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
internal fun CallNoticePill(
    text: String,
    contentColor: Color,
    containerColor: Color,
    borderColor: Color,
) {
    // A 50 percent corner radius gives the pill fully rounded ends at any width.
    Surface(
        shape = RoundedCornerShape(percent = 50),
        color = containerColor,
        contentColor = contentColor,
        border = BorderStroke(1.dp, borderColor),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.md),
        )
    }
}

@Composable
internal fun NativeCallQuickActionRow(
    actions: List<NativeCallQuickActionModel>,
    onAction: (NativeCallQuickActionKey) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl3)) {
        actions.forEach { action ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The new checked value is ignored and only the key is reported. The button
                // therefore shows the model's active flag and changes only once the caller updates
                // that model.
                FilledTonalIconToggleButton(
                    checked = action.active,
                    onCheckedChange = { onAction(action.key) },
                    enabled = action.enabled,
                ) {
                    Icon(action.icon, contentDescription = action.label)
                }
                Text(action.label, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
internal fun NativeIncomingDecisionBar(
    actionInFlight: Boolean,
    onDecline: () -> Unit,
    onAccept: () -> Unit,
) {
    // Both buttons share one in-flight flag, so neither decline nor accept can be pressed while
    // either action is pending.
    Row(horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl6)) {
        OutlinedButton(onClick = onDecline, enabled = !actionInFlight) { Text("拒绝") }
        Button(onClick = onAccept, enabled = !actionInFlight) { Text("接听") }
    }
}

@Composable
internal fun NativeHangupAction(
    text: String,
    actionInFlight: Boolean,
    onClick: () -> Unit,
) {
    // Uses the theme's error colours so hanging up stands apart from the other actions.
    Button(
        onClick = onClick,
        enabled = !actionInFlight,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        Text(text)
    }
}
