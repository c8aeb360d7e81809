/*
 * Renders the chat composer bar and the full-screen realtime voice call screen, together with the
 * private input field and button helpers they share. AiComposerBar picks its middle slot by
 * realtimeVoiceMode and its one trailing slot from a menu flag or from
 * resolveAiOnlyComposerTrailingAction. AiOnlyRealtimeVoiceCallScreen stacks a close button, an
 * animated avatar, transcript previews, a typed-input row and call controls. Both screens reuse
 * AiGlassInputField and pass their state and callbacks straight through, keeping no state of their
 * own beyond animations.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.app.rememberMobileResourceImageRequest
import androidx.compose.animation.animateColorAsState
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.listenBondValueAnimationSpec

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
    // Keyed on the only two inputs the resolver reads, so the model is rebuilt only when one of
    // them changes. Voice mode outranks canSend: with realtimeVoiceMode = true and canSend = true
    // the result is CLOSE_VOICE, not SEND.
    val trailingActionModel = remember(realtimeVoiceMode, canSend) {
        resolveAiOnlyComposerTrailingAction(
            realtimeVoiceMode = realtimeVoiceMode,
            canSend = canSend,
        )
    }
    // Because the menu needs !canSend, typing the first sendable character swaps the menu out for
    // the send button in the same trailing slot.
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
            // The same leading button opens voice mode from text mode and closes it from voice
            // mode. It is disabled while a voice session is starting, so no second open or close
            // can be issued mid-start.
            val leadingGlyph = if (realtimeVoiceMode) ChatGlyph.KEYBOARD else ChatGlyph.MIC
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

            // Either branch takes weight(1f), so the middle slot fills whatever width the leading
            // and trailing controls leave.
            if (realtimeVoiceMode) {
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
                    backgroundColor = colors.chatComposer,
                ) {
                    // No focusRequester or onActivated is passed here, so those keep their
                    // defaults; sizes come from the shared chat composer constants.
                    AiGlassInputField(
                        value = composerText,
                        enabled = enabled,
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
                AiPrivateFunctionMenu(
                    enabled = enabled && !soloCoReadingBusy,
                    showMediationEntry = showMediationEntry,
                    onOpenPrivateMediation = onOpenPrivateMediation,
                    onOpenSoloCoReading = onOpenSoloCoReading,
                )
            } else {
                // NONE here means text mode with nothing to send. The Spacer matches the icon
                // button width, so the input field keeps the same width as the slot toggles
                // between empty and send.
                if (trailingActionModel.action == AiOnlyComposerTrailingAction.NONE) {
                    Spacer(Modifier.width(pairComposerIconButtonSize))
                } else {
                    // The when lists every action; its NONE arm is never reached here because the
                    // outer check already handled NONE.
                    val trailingGlyph = when (trailingActionModel.action) {
                        AiOnlyComposerTrailingAction.SEND -> ChatGlyph.SEND
                        AiOnlyComposerTrailingAction.CLOSE_VOICE -> ChatGlyph.CLOSE
                        AiOnlyComposerTrailingAction.NONE -> ChatGlyph.PLUS
                    }
                    // SEND follows canSend alone. CLOSE_VOICE is only resolved in voice mode, so
                    // its realtimeVoiceMode check always holds and the bar's enabled flag decides.
                    val trailingEnabled = when (trailingActionModel.action) {
                        AiOnlyComposerTrailingAction.SEND -> canSend
                        AiOnlyComposerTrailingAction.CLOSE_VOICE -> realtimeVoiceMode && enabled
                        AiOnlyComposerTrailingAction.NONE -> false
                    }
                    // The click dispatches on the same remembered action that chose the glyph, so
                    // the icon and its effect cannot disagree.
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
    // Order matters: the min and max height are applied first, clip comes before background and
    // border so both follow the theme's large shape, and padding comes last so it sits inside the
    // frame. A framed field gets 14dp of horizontal padding; an unframed one gets 4dp.
    val fieldModifier = modifier
        .defaultMinSize(minHeight = resolvedMinHeight)
        .heightIn(max = resolvedMaxHeight)
        .clip(shape)
        .let {
            // Unframed fields keep only the clip and draw no background or border.
            if (framed) {
                it
                    .background(colorScheme.surfaceContainerLow)
                    .border(ListenBondStroke.hairline, colorScheme.outline, shape)
            } else {
                it
            }
        }
        .padding(horizontal = if (framed) 14.dp else 4.dp, vertical = resolvedVerticalPadding)
    Box(modifier = fieldModifier, contentAlignment = Alignment.CenterStart) {
        // singleLine is true only when maxLines is exactly 1; the composer's default of 3 lets
        // text wrap up to three lines before the height cap applies.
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
                Text(
                    text = placeholder,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colorScheme.onSurfaceVariant
                )
            }
            innerTextField()
        }
    }
}

/**
 * Full-screen realtime voice call view. From top to bottom it shows a close button, a pulsing
 * avatar with status, the latest user and assistant previews, a typed-message row and the speaker
 * and hang-up controls. active, starting and assistantSpeaking drive the animations and decide
 * which controls accept input.
 */
@Composable
fun AiOnlyRealtimeVoiceCallScreen(
    statusLabel: String,
    transcriptPreview: String,
    assistantPreview: String,
    composerText: String,
    canSend: Boolean,
    active: Boolean,
    starting: Boolean,
    assistantSpeaking: Boolean,
    speakerphoneOn: Boolean,
    onComposerTextChanged: (String) -> Unit,
    onSendText: () -> Unit,
    onToggleSpeakerphone: () -> Unit,
    onCloseRealtimeVoice: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    // Priority runs top-down: reduced motion pins the scale at 1f even while the assistant speaks;
    // otherwise speaking gives 1.14f, an active or starting session gives 1.06f, and an idle one
    // gives 1f.
    val avatarScale = animateFloatAsState(
        targetValue = when {
            motionProfile.reducedMotion -> 1f
            assistantSpeaking -> 1.14f
            active || starting -> 1.06f
            else -> 1f
        },
        animationSpec = listenBondControlAnimationSpec(motionProfile),
        label = "aiOnlyRealtimeVoiceCallAvatarScale"
    )
    // Unlike the scale, the ring alpha ignores reduced motion; only the fade spec built from the
    // motion profile changes how it animates.
    val ringAlpha = animateFloatAsState(
        targetValue = when {
            assistantSpeaking -> 0.28f
            active || starting -> 0.18f
            else -> 0.08f
        },
        animationSpec = listenBondFadeAnimationSpec(motionProfile),
        label = "aiOnlyRealtimeVoiceCallRingAlpha"
    )
    // Only the transcript is trimmed, so a whitespace-only transcript counts as empty and falls
    // through to the later cases.
    val cleanTranscriptPreview = transcriptPreview.trim()
    // The status or a listening hint is shown only while neither side has text yet.
    val conversationPreview = when {
        cleanTranscriptPreview.isNotEmpty() -> cleanTranscriptPreview
        assistantPreview.isNotBlank() -> ""
        statusLabel.isNotBlank() -> statusLabel
        else -> "\u8046\u4f34\u6b63\u5728\u542c\u4f60\u8bf4..."
    }
    // SpaceBetween pins the close row to the top and the controls column to the bottom, and the
    // weighted avatar column takes the space between them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // Positional arguments are icon, onClick, a 36dp size, the content description and the
            // top-start alignment.
            AiPlainIconButton(
                Icons.Rounded.Close,
                onCloseRealtimeVoice,
                36.dp,
                "\u5173\u95ed",
                Modifier.align(Alignment.TopStart)
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = ListenBondSpacing.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A fixed 186dp box layers a 176dp ring, a 150dp disc and the 132dp avatar, so scaling
            // the inner layers never moves the surrounding layout.
            Box(
                modifier = Modifier.size(186.dp),
                contentAlignment = Alignment.Center
            ) {
                // The outer ring scales by the full avatarScale and fades by ringAlpha.
                Box(
                    modifier = Modifier
                        .size(176.dp)
                        .graphicsLayer(
                            scaleX = avatarScale.value,
                            scaleY = avatarScale.value
                        )
                        .clip(CircleShape)
                        .background(colors.accentSecondary.copy(alpha = ringAlpha.value))
                )
                // The inner disc follows the pulse at 68% strength from a 0.96 base. Scale 1.14
                // gives 0.96 + 0.14 × 0.68 ≈ 1.055, scale 1.06 gives ≈ 1.001, and scale 1 gives
                // 0.96, so at rest it sits slightly smaller than its 150dp.
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .graphicsLayer(
                            scaleX = 0.96f + ((avatarScale.value - 1f) * 0.68f),
                            scaleY = 0.96f + ((avatarScale.value - 1f) * 0.68f)
                        )
                        .clip(CircleShape)
                        .background(colors.glassBackground.copy(alpha = 0.6f))
                )
                // The avatar image itself is never scaled; the request is sized at the same 132dp
                // it is drawn at.
                AsyncImage(
                    model = rememberMobileResourceImageRequest(
                        R.drawable.chat_switcher_ai_avatar,
                        132.dp
                    ),
                    contentDescription = "\u8046\u4f34",
                    modifier = Modifier
                        .size(132.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(Modifier.height(ListenBondSpacing.xl4))
            Text(
                text = "\u8046\u4f34",
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(ListenBondSpacing.sm))
            // A non-blank statusLabel is shown as is; otherwise the text depends only on starting.
            Text(
                text = statusLabel.ifBlank {
                    if (starting) "\u6b63\u5728\u8fde\u63a5..." else "\u5b9e\u65f6\u901a\u8bdd\u4e2d"
                },
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // imePadding lifts the preview card and input row above the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(bottom = ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Positional arguments are modifier, shape, border colour and background colour, the
            // same roles AiComposerBar passes by name.
            ListenBondGlassSurface(
                Modifier.fillMaxWidth(),
                ListenBondShapes.corner24,
                colors.chatComposerBorder.copy(alpha = 0.72f),
                colors.chatComposer.copy(alpha = 0.92f)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = ListenBondSpacing.xl3,
                            vertical = ListenBondSpacing.xl2
                        ),
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl)
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "\u6211",
                            color = colors.textTertiary,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // ifBlank(" ") together with minLines = 2 gives each preview a stable
                        // two-line height, even before either side has spoken.
                        Text(
                            text = conversationPreview.ifBlank { " " },
                            color = colors.textPrimary,
                            minLines = 2,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xs),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "\u8046\u4f34",
                            color = colors.textTertiary,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            text = assistantPreview.ifBlank { " " },
                            color = colors.textPrimary,
                            minLines = 2,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Typing is allowed only once the session is active and no longer starting; sizes
                // fall back to the composer defaults.
                AiGlassInputField(
                    value = composerText,
                    enabled = active && !starting,
                    placeholder = "\u6253\u5b57\u7ee7\u7eed\u548c\u8046\u4f34\u804a...",
                    modifier = Modifier.weight(1f),
                    onValueChange = onComposerTextChanged,
                    onSend = onSendText
                )
                // Positional arguments are icon, onClick, enabled, accented, size and description.
                // With canSend true but active false, accented is true yet enabled is false, and
                // AiIconButton checks !enabled first, so the button still looks disabled.
                AiIconButton(
                    Icons.AutoMirrored.Rounded.Send,
                    onSendText,
                    active && canSend && !starting,
                    canSend && !starting,
                    46.dp,
                    "\u53d1\u9001"
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The speaker toggle already works while the call is starting, unlike the text
                // input and the send button.
                AiRealtimeVoiceRouteButton(
                    speakerphoneOn,
                    active || starting,
                    onToggleSpeakerphone
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Hang-up is always enabled and prominent, so it stays clickable in every
                    // state and uses the danger colour.
                    AiRoundIconButton(
                        Icons.Rounded.CallEnd,
                        true,
                        true,
                        72.dp,
                        "\u6302\u65ad",
                        onCloseRealtimeVoice
                    )
                    Text(
                        text = "\u6302\u65ad",
                        color = colors.textTertiary,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

@Suppress("LongParameterList")
@Composable
private fun AiRealtimeVoiceRouteButton(
    speakerphoneOn: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    // The label and the icon reflect the current route; the content description names the route a
    // tap switches to.
    val label = if (speakerphoneOn) "免提" else "听筒"
    Column(
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AiRoundIconButton(
            icon = if (speakerphoneOn) Icons.AutoMirrored.Rounded.VolumeUp else Icons.Rounded.Call,
            enabled = enabled,
            prominent = false,
            size = 56.dp,
            contentDescription = if (speakerphoneOn) "切换到听筒" else "切换到免提",
            onClick = onClick,
        )
        // A disabled toggle dims only its label colour; the round button below applies its own
        // disabled styling.
        Text(
            text = label,
            color = if (enabled) colors.textSecondary else colors.textTertiary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Suppress("LongParameterList")
@Composable
private fun AiIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean,
    accented: Boolean = false,
    size: Dp,
    contentDescription: String,
) {
    val colors = rememberListenBondColors()
    // Precedence is disabled, then accented, then default, so a disabled button never shows the
    // accent. Colour changes animate with the value spec from the motion profile.
    val background by animateColorAsState(
        targetValue = when {
            !enabled -> colors.glassBackground.copy(alpha = 0.36f)
            accented -> colors.accent.copy(alpha = 0.92f)
            else -> colors.glassBackground.copy(alpha = 0.74f)
        },
        animationSpec = listenBondValueAnimationSpec(rememberListenBondMotionProfile()),
        label = "aiOnlyIconButtonBackground",
    )
    // Unlike the background, the tint switches immediately with the same precedence.
    val tint = when {
        !enabled -> colors.textTertiary
        accented -> colors.authDarkInk
        else -> colors.textPrimary
    }
    // minimumInteractiveComponentSize comes before size, so small buttons still get the Material
    // minimum touch area around the visible circle.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(
                ListenBondStroke.hairline,
                colors.glassBorder.copy(alpha = 0.42f),
                CircleShape,
            )
            .semantics {
                // The Box carries the button role and description, and the Icon's description is
                // null, so accessibility services announce the label once.
                role = Role.Button
                this.contentDescription = contentDescription
            }
            .then(
                if (enabled) {
                    Modifier.listenBondPressable(
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        onClickLabel = contentDescription,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(size * 0.45f),
        )
    }
}

/**
 * Always-clickable icon with no background or border, used for the call screen's close control.
 * The icon is 52% of size, so 36dp gives about 18.7dp.
 */
@Composable
private fun AiPlainIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    size: Dp,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val colors = rememberListenBondColors()
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .size(size)
            .clip(CircleShape)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                this.contentDescription = contentDescription
            }
            .listenBondPressable(
                interactionFeedback = ListenBondInteractionFeedback.Subtle,
                onClickLabel = contentDescription,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.52f),
            tint = colors.textPrimary,
        )
    }
}

/**
 * Circular call control. prominent switches it to the danger colour, at 0.92 alpha when enabled or
 * 0.24 when not; non-prominent buttons use the glass background. The icon is 44% of size: 72dp
 * gives about 31.7dp and 56dp about 24.6dp.
 */
@Composable
private fun AiRoundIconButton(
    icon: ImageVector,
    enabled: Boolean,
    prominent: Boolean,
    size: Dp,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val colors = rememberListenBondColors()
    val background = when {
        prominent -> colors.danger.copy(alpha = if (enabled) 0.92f else 0.24f)
        enabled -> colors.glassBackground.copy(alpha = 0.84f)
        else -> colors.glassBackground.copy(alpha = 0.36f)
    }
    val tint = when {
        // The dark ink tint is kept for enabled prominent buttons; a disabled prominent button
        // falls through to the tertiary tint.
        prominent && enabled -> colors.authDarkInk
        enabled -> colors.textPrimary
        else -> colors.textTertiary
    }
    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(ListenBondStroke.hairline, colors.glassBorder.copy(alpha = 0.42f), CircleShape)
            .semantics(mergeDescendants = false) {
                role = Role.Button
                this.contentDescription = contentDescription
            }
            .then(
                if (enabled) {
                    Modifier.listenBondPressable(
                        interactionFeedback = ListenBondInteractionFeedback.Subtle,
                        onClickLabel = contentDescription,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.44f),
            tint = tint,
        )
    }
}

/**
 * Maps the composer state to one trailing action, with voice mode checked before canSend. Outside
 * voice mode, canSend true gives SEND and false gives NONE, which the bar renders as a spacer or
 * replaces with the private menu.
 */
private fun resolveAiOnlyComposerTrailingAction(
    realtimeVoiceMode: Boolean,
    canSend: Boolean,
): AiOnlyComposerTrailingActionModel = when {
    realtimeVoiceMode -> AiOnlyComposerTrailingActionModel(AiOnlyComposerTrailingAction.CLOSE_VOICE)
    canSend -> AiOnlyComposerTrailingActionModel(AiOnlyComposerTrailingAction.SEND)
    else -> AiOnlyComposerTrailingActionModel(AiOnlyComposerTrailingAction.NONE)
}
