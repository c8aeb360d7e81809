package com.pelvania.mobile.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.localMobileSurfaceActive

/**
 * The entry is hidden only when the mediation panel is disabled and private tracing is on; any
 * other combination shows it.
 */
internal fun shouldShowAiPrivateMediationEntry(
    mediationPanelEnabled: Boolean,
    privateMediationTracing: Boolean,
): Boolean = mediationPanelEnabled || !privateMediationTracing

// Plus button that opens the private-chat function menu; the menu is only shown
// while the mobile surface is active.
@Composable
private fun AiPrivateFunctionMenu(
    enabled: Boolean,
    showMediationEntry: Boolean,
    onOpenPrivateMediation: () -> Unit,
    onOpenSoloCoReading: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val surfaceActive = localMobileSurfaceActive.current
    Box(contentAlignment = Alignment.TopStart) {
        SceneIconButton(
            glyph = ChatGlyph.PLUS,
            onClick = { expanded = true },
            enabled = enabled,
            size = PairComposerIconButtonSize,
        )
        // expanded is not cleared when the surface goes inactive, so an open menu shows again once
        // the surface is active.
        if (surfaceActive && expanded) {
            // Visibility is already decided by the enclosing condition, so the menu is always
            // passed expanded = true here.
            DropdownMenu(
                expanded = true,
                onDismissRequest = { expanded = false },
            ) {
                if (showMediationEntry) {
                    // Each item closes the menu before running its callback, so the menu is gone
                    // even if the callback navigates away.
                    DropdownMenuItem(
                        text = { Text("插入提示") },
                        leadingIcon = { Text("话") },
                        onClick = {
                            expanded = false
                            onOpenPrivateMediation()
                        },
                    )
                }
                // This item has no flag and is always listed.
                DropdownMenuItem(
                    text = { Text("和他多聊两句") },
                    leadingIcon = { Text("聊") },
                    onClick = {
                        expanded = false
                        onOpenSoloCoReading()
                    },
                )
            }
        }
    }
}

@Composable
private fun WaitForPublicVerdictComposer(
    task: AiComposerTaskState,
    settings: ChatScreenSettings,
    onStop: () -> Unit,
    onEnterAuthority: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(settings.panelColor.value)
            .border(BorderStroke(1.dp, settings.lineColor.value))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A blank label falls back to the default waiting text.
            Text(
                task.safeLabel.ifBlank { "等待公域判词" },
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                color = settings.accentColor.value,
            )
            Text(
                "完成前输入区保持禁用；主线判词到达前不可点击继续。",
                style = MaterialTheme.typography.labelSmall,
                color = settings.quietColor.value,
            )
        }
        // Neither button takes an enabled flag, so both stay clickable while the composer is
        // locked.
        TextButton(onClick = onEnterAuthority) {
            Text("看主线")
        }
        TextButton(onClick = onStop) {
            Text("停止")
        }
    }
}
