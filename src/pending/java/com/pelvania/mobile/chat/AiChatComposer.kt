package com.pelvania.mobile.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape

import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.rememberListenBondColors

// Composer bar: the text field or realtime voice surface, the voice toggle,
// the private function menu and the trailing send or close control.
@Composable
fun AiComposerBar(
    composerText: String,
    canSend: Boolean,
    enabled: Boolean,
    realtimeVoiceMode: Boolean,
    realtimeVoiceStatusLabel: String,
    realtimeTranscriptPreview: String,
    realtimeAssistantPreview: String,
    realtimeVoiceActive: Boolean,
    realtimeVoiceStarting: Boolean,
    onComposerTextChanged: (String) -> Unit,
    onSendText: () -> Unit,
    showPrivateFunctionMenu: Boolean = false,
    showMediationEntry: Boolean = false,
    showSoloCoReadingEntry: Boolean = false,
    soloCoReadingBusy: Boolean = false,
    onOpenSoloCoReading: () -> Unit = {},
    onOpenPrivateMediation: () -> Unit = {},
    onOpenRealtimeVoice: () -> Unit,
    onCloseRealtimeVoice: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Private AI function menu entry: shown when the menu is enabled and either the
    // mediation or the solo co-reading entry is shown, only in text mode with nothing to send.
    val colors = rememberListenBondColors()
    // Recomputed only when the voice mode or canSend changes, so recomposition from typing alone
    // reuses the same model.
    val trailingActionModel = remember(realtimeVoiceMode, canSend) {
        resolveAiOnlyComposerTrailingAction(
            realtimeVoiceMode = realtimeVoiceMode,
            canSend = canSend,
        )
    }
    val showPrivateMenu = showPrivateFunctionMenu &&
        (showMediationEntry || showSoloCoReadingEntry) &&
        !realtimeVoiceMode &&
        !canSend
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.chatChrome)
                .padding(horizontal = ListenBondSpacing.sm, vertical = chatComposerRowVerticalPadding),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val leadingGlyph = if (realtimeVoiceMode) ChatGlyph.KEYBOARD else ChatGlyph.MIC
            // The leading button toggles voice mode. It is disabled while a voice session is
            // starting, so a second open or close cannot fire before the first one settles.
            SceneIconButton(
                glyph = leadingGlyph,
                onClick = {
                    if (realtimeVoiceMode) {
                        onCloseRealtimeVoice()
                    } else {
                        onOpenRealtimeVoice()
                    }
                },
                enabled = enabled && !realtimeVoiceStarting,
                active = realtimeVoiceMode,
                size = pairComposerIconButtonSize,
            )

            if (realtimeVoiceMode) {
                // The voice surface and the text field both take weight 1f, filling the width left
                // between the fixed-size buttons.
                AiRealtimeVoiceSurface(
                    active = realtimeVoiceActive,
                    starting = realtimeVoiceStarting,
                    statusLabel = realtimeVoiceStatusLabel,
                    transcriptPreview = realtimeTranscriptPreview,
                    assistantPreview = realtimeAssistantPreview,
                    modifier = Modifier.weight(1f),
                )
            } else {
                ListenBondGlassSurface(
                    modifier = Modifier.weight(1f),
                    shape = RectangleShape,
                    borderColor = colors.chatComposerBorder,
                    fillColor = colors.chatComposer,
                ) {
                    GlassInputField(
                        value = composerText,
                        enabled = enabled,
                        singleLine = false,
                        placeholder = "\u8ddf\u8046\u4f34\u8bf4\u53e5\u8bdd...",
                        minHeight = chatComposerInputMinHeight,
                        maxHeight = chatComposerInputMaxHeight,
                        verticalPadding = chatComposerInputVerticalPadding,
                        maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                        onValueChange = onComposerTextChanged,
                        onSend = onSendText,
                    )
                }
            }

            // The private function menu and the send/close control are mutually exclusive,
            // so the row keeps exactly one trailing action slot.
            if (showPrivateMenu) {
                // Both menu entries are blocked while solo co-reading is busy, so neither flow can
                // be opened again mid-request.
                AiPrivateFunctionMenu(
                    enabled = enabled && !soloCoReadingBusy,
                    showMediationEntry = showMediationEntry,
                    onOpenPrivateMediation = onOpenPrivateMediation,
                    onOpenSoloCoReading = onOpenSoloCoReading,
                )
            } else {
                if (trailingActionModel.action == AiOnlyComposerTrailingAction.NONE) {
                    // This spacer has the icon button's width, so the weighted input keeps the
                    // same width whether or not a trailing control is shown.
                    Spacer(Modifier.width(pairComposerIconButtonSize))
                } else {
                    val trailingGlyph = when (trailingActionModel.action) {
                        AiOnlyComposerTrailingAction.SEND -> ChatGlyph.SEND
                        AiOnlyComposerTrailingAction.CLOSE_VOICE -> ChatGlyph.CLOSE
                        // The outer check already sends NONE to the spacer, so this branch is not
                        // reached here. It exists because `when` used as an expression must cover
                        // every enum value.
                        AiOnlyComposerTrailingAction.NONE -> ChatGlyph.PLUS
                    }
                    val trailingEnabled = when (trailingActionModel.action) {
                        AiOnlyComposerTrailingAction.SEND -> canSend
                        // Close is usable only while still in voice mode and the bar is enabled.
                        AiOnlyComposerTrailingAction.CLOSE_VOICE -> realtimeVoiceMode && enabled
                        AiOnlyComposerTrailingAction.NONE -> false
                    }
                    // The close control is always drawn active. The send control is drawn active
                    // only while canSend is true, so an empty composer shows a dimmed send button.
                    SceneIconButton(
                        glyph = trailingGlyph,
                        onClick = {
                            when (trailingActionModel.action) {
                                AiOnlyComposerTrailingAction.SEND -> onSendText()
                                AiOnlyComposerTrailingAction.CLOSE_VOICE -> onCloseRealtimeVoice()
                                AiOnlyComposerTrailingAction.NONE -> Unit
                            }
                        },
                        enabled = trailingEnabled,
                        active = trailingActionModel.action != AiOnlyComposerTrailingAction.SEND || canSend,
                        size = pairComposerIconButtonSize,
                    )
                }
            }
        }

    }
}
