package com.pelvania.mobile.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.pelvania.mobile.R
import com.pelvania.mobile.app.ListenBondGlassSurface
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.listenBondControlAnimationSpec
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.app.rememberMobileResourceImageRequest

/**
 * Full-screen realtime voice call layout: a close button at the top, an animated avatar in the
 * centre, and a bottom panel with both previews, a text input, the audio-route toggle and hang-up.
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
    // Reduced motion is checked first, so it pins the avatar at 1f even while the assistant
    // speaks. Speaking outranks active/starting, so the largest pulse marks the assistant's turn.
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
    // Unlike the scale, the ring alpha ignores reduced motion. Only opacity changes there, so
    // state stays visible without movement.
    val ringAlpha = animateFloatAsState(
        targetValue = when {
            assistantSpeaking -> 0.28f
            active || starting -> 0.18f
            else -> 0.08f
        },
        animationSpec = listenBondFadeAnimationSpec(motionProfile),
        label = "aiOnlyRealtimeVoiceCallRingAlpha"
    )
    // Only the user transcript is trimmed. The assistant preview is tested with isNotBlank and
    // shown untrimmed below.
    val cleanTranscriptPreview = transcriptPreview.trim()
    // The status or a listening hint is shown only while neither side has text yet.
    val conversationPreview = when {
        cleanTranscriptPreview.isNotEmpty() -> cleanTranscriptPreview
        // Once the assistant has replied, the user row goes blank instead of falling back to the
        // status. Status text would otherwise read as something the user said.
        assistantPreview.isNotBlank() -> ""
        statusLabel.isNotBlank() -> statusLabel
        else -> "\u8046\u4f34\u6b63\u5728\u542c\u4f60\u8bf4..."
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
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
            Box(
                modifier = Modifier.size(186.dp),
                contentAlignment = Alignment.Center
            ) {
                // Scaling is done in the graphics layer, so layout stays 176dp inside the 186dp
                // box. At 1.14 the ring draws about 200.6dp, past the box edge, without moving
                // siblings.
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
                // The inner disc follows the same animation at 68% strength from a 0.96 base. At
                // 1f it is 144dp, at 1.06 about 150.1dp, and at 1.14 about 158.3dp, so it stays
                // well inside the outer ring.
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
                // The avatar image is not scaled, so only the rings behind it pulse.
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
            // A blank status falls back to one of two built-in labels chosen by starting. A
            // non-blank status always wins.
            Text(
                text = statusLabel.ifBlank {
                    if (starting) "\u6b63\u5728\u8fde\u63a5..." else "\u5b9e\u65f6\u901a\u8bdd\u4e2d"
                },
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .padding(bottom = ListenBondSpacing.xl4),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl2),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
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
                        // A blank value becomes a single space, and minLines keeps two lines of
                        // height. This stops the panel from jumping as transcript text arrives or
                        // clears.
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
                // Typing is allowed only on an established call. It is disabled both before the
                // call is active and while it is still starting.
                AiGlassInputField(
                    value = composerText,
                    enabled = active && !starting,
                    placeholder = "\u6253\u5b57\u7ee7\u7eed\u548c\u8046\u4f34\u804a...",
                    modifier = Modifier.weight(1f),
                    onValueChange = onComposerTextChanged,
                    onSend = onSendText
                )
                // The third argument also requires active, but the fourth does not. With canSend
                // true on an inactive call, the two flags differ.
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
                // The audio route can be switched while connecting, earlier than the text input
                // becomes usable.
                AiRealtimeVoiceRouteButton(
                    speakerphoneOn,
                    active || starting,
                    onToggleSpeakerphone
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Both flags are fixed to true, so hang-up is available in every state. It
                    // uses the same callback as the top close button.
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
