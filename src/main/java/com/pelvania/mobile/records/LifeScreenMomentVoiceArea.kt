/*
 * Lays out one moment's voice row: the user's own avatar, a fixed-width column for their own voice
 * note, and, only when a relationship is bound, the partner's uploaded voice bubble followed by
 * the partner's avatar. Column and bubble widths come from metrics computed against the width the
 * parent actually offers. The own column swaps its content with a fade whenever the own voice mode
 * changes, and shows confirm and discard actions only while a draft exists. A bubble plays when
 * the shared playingVoiceKey equals its own key, and the record button ticks a timer that ends the
 * recording on its own at ten seconds.
 */
package com.pelvania.mobile.records

import android.os.SystemClock
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondValueAnimationSpec
import com.pelvania.mobile.app.rememberListenBondMotionProfile
import com.pelvania.mobile.chat.ChatMessageClusterPosition
import com.pelvania.mobile.chat.ChatVoiceBubbleSurface
import com.pelvania.mobile.chat.ChatVoiceNoteBubbleContent
import com.pelvania.mobile.chat.bubbleShape
import kotlinx.coroutines.delay

@Composable
fun LifeScreenMomentVoiceArea(
    state: LifeScreenVoiceUiState,
    relationshipBound: Boolean,
    isActiveSurface: Boolean,
    enabled: Boolean,
    mutationEnabled: Boolean,
    editable: Boolean,
    readOnly: Boolean = false,
    currentAvatarUrl: String?,
    counterpartyAvatarUrl: String?,
    playingVoiceKey: String?,
    onStartRecording: () -> Boolean,
    onStopRecording: () -> Unit,
    onConfirmVoiceDraft: () -> Unit,
    onDiscardVoiceDraft: () -> Unit,
    onToggleVoicePlayback: (String, String?, String?) -> Unit,
    modifier: Modifier = Modifier
) {
    val profile = rememberListenBondMotionProfile()
    // Recording counts only when this surface is active, so a recording started from another
    // surface is not shown here as recording.
    val ownMode = lifeScreenMomentOwnVoiceMode(
        recording = isActiveSurface && state.recording,
        hasDraft = state.ownDraft != null,
        uploaded = state.ownUploaded.uploaded
    )
    BoxWithConstraints(
        modifier = modifier.padding(top = 4.dp)
    ) {
        // Uses the width measured by BoxWithConstraints, so the avatar, spacing, own column and
        // partner bubble all scale with the space actually available rather than with the screen
        // width.
        val metrics = lifeScreenMomentVoiceResponsiveMetricsForArea(
            voiceAreaWidthDp = maxWidth.value,
            relationshipBound = relationshipBound,
            partnerVoiceUploaded = state.partner.uploaded
        )
        Row(verticalAlignment = Alignment.Top) {
            LifeScreenMomentAvatar(
                avatarUrl = currentAvatarUrl,
                contentDescription = "我的头像",
                avatarSize = metrics.avatarSizeDp.dp,
                modifier = Modifier.padding(top = 4.dp)
            )
            Spacer(Modifier.width(metrics.horizontalSpacingDp.dp))
            Column(
                modifier = Modifier.width(metrics.ownColumnWidthDp.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The content key groups states by mode, so a fade runs only when the mode
                // changes; new draft or upload data within the same mode updates in place without
                // a transition.
                AnimatedContent(
                    targetState = OwnVoiceContent(ownMode, state.ownDraft, state.ownUploaded),
                    transitionSpec = VoiceAreaFadeTransition(profile),
                    contentKey = VoiceModeSelector,
                    label = "momentOwnVoice"
                ) { content ->
                    VoiceContentSlot(playingVoiceKey, enabled, onToggleVoicePlayback, readOnly, mutationEnabled, editable, state, onStartRecording, onStopRecording).invoke(this, content)
                }
                // The draft actions show only in DRAFT mode and never when readOnly, and they fade
                // with the same motion profile as the content above them.
                AnimatedVisibility(
                    visible = ownMode == LifeScreenMomentOwnVoiceMode.DRAFT && !readOnly,
                    enter = fadeIn(listenBondFadeAnimationSpec(profile)),
                    exit = fadeOut(listenBondFadeAnimationSpec(profile))
                ) {
                    VoiceDraftActions(enabled, ownMode, onDiscardVoiceDraft, mutationEnabled, onConfirmVoiceDraft, state).invoke(this)
                }
            }
            // With no bound relationship the row ends after the own column, with no partner
            // spacing, bubble or avatar.
            if (relationshipBound) {
                Spacer(Modifier.width(metrics.horizontalSpacingDp.dp))
                // When the partner has not uploaded, the bubble is left out but both spacers
                // remain, so the partner avatar still sits one spacing further along.
                if (state.partner.uploaded) {
                    val partner = state.partner
                    // The key has to match the one the playback owner stores in playingVoiceKey.
                    // With a null postcardId it ends with an empty suffix,
                    // "voice-uploaded-partner-".
                    val partnerKey = "voice-uploaded-partner-${partner.postcardId.orEmpty()}"
                    MomentVoiceBubble(
                        durationMs = partner.durationMs,
                        own = false,
                        playing = playingVoiceKey == partnerKey,
                        enabled = enabled && partner.hasPlaybackSource(),
                        description = "播放对方语音",
                        onClick = PartnerPlaybackToggle(onToggleVoicePlayback, partnerKey, partner),
                        modifier = Modifier.width(metrics.partnerBubbleWidthDp.dp)
                    )
                }
                Spacer(Modifier.width(metrics.horizontalSpacingDp.dp))
                LifeScreenMomentAvatar(
                    avatarUrl = counterpartyAvatarUrl,
                    contentDescription = "对方头像",
                    avatarSize = metrics.avatarSizeDp.dp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}

/**
 * A slot is playable when it has either a non-blank local file path or a non-blank signed URL. A
 * blank string counts as missing, just like null.
 */
internal fun LifeScreenVoiceSlotUiState.hasPlaybackSource(): Boolean {
    return !localFilePath.isNullOrBlank() || !signedUrl.isNullOrBlank()
}

/**
 * Renders a tappable 48 dp voice bubble that shrinks to the profile's pressed scale while held.
 * Its tail side follows own, and it reports its playing or availability state to accessibility
 * services.
 */
@Composable
internal fun MomentVoiceBubble(
    durationMs: Int?,
    own: Boolean,
    playing: Boolean,
    enabled: Boolean,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val profile = rememberListenBondMotionProfile()
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Driven by the same interaction source that clickable uses, so the scale tracks real presses
    // and springs back to 1 when the press ends.
    val scale by animateFloatAsState(
        targetValue = if (pressed) profile.controlPressedScale else 1f,
        animationSpec = listenBondValueAnimationSpec(profile),
        label = "momentVoicePress"
    )
    // The shape is applied with clip before clickable, so the ripple stays within the bubble
    // outline.
    ChatVoiceBubbleSurface(
        mine = own,
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(bubbleShape(lifeScreenMomentVoiceTailOnRight(own), ChatMessageClusterPosition.SINGLE))
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .semantics {
                contentDescription = description
                // Playing takes priority over enabled, so a bubble that is playing reports the
                // playing state even if it has been disabled meanwhile.
                stateDescription = when {
                    playing -> "正在播放"
                    enabled -> "可回听"
                    else -> "暂不可播放"
                }
            },
        tailOnRight = lifeScreenMomentVoiceTailOnRight(own)
    ) {
        // The zero minimum widths let the waveform shrink to whatever width the metrics give the
        // bubble.
        ChatVoiceNoteBubbleContent(
            durationMs = durationMs,
            mine = own,
            playing = playing,
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            minWidth = 0.dp,
            waveformMinWidth = 0.dp,
            horizontalSpacing = 4.dp
        )
    }
}

/**
 * A start and stop button with an elapsed-seconds label. onStart returns whether recording
 * actually began, and haptic feedback fires only for a handled tap.
 */
@Composable
internal fun MomentRecordButton(
    recording: Boolean,
    enabled: Boolean,
    busy: Boolean,
    onStart: () -> Boolean,
    onStop: () -> Unit
) {
    val view = LocalView.current
    val profile = rememberListenBondMotionProfile()
    // Holding the newest onStop means the timer loop, which keeps running across recompositions,
    // calls the current callback rather than the one from when recording began.
    val latestStop by rememberUpdatedState(onStop)
    var elapsedMs by remember { mutableStateOf(0L) }
    // Tick the elapsed time while recording and stop automatically at the 10 s limit.
    LaunchedEffect(recording) {
        // Resetting first means the label starts at 0s each time recording turns on, and the
        // counter goes back to zero when recording turns off.
        elapsedMs = 0L
        if (!recording) return@LaunchedEffect
        val startedAt = SystemClock.elapsedRealtime()
        while (true) {
            // Measured from elapsedRealtime instead of counting ticks, so late delays do not make
            // the timer drift. The value is capped so it never shows more than 10 000 ms.
            elapsedMs = (SystemClock.elapsedRealtime() - startedAt)
                .coerceAtMost(10_000L)
            // Reaching the cap stops recording once and ends the loop. Because the effect is keyed
            // on recording, the later change of recording to false restarts it and resets the
            // count.
            if (elapsedMs >= 10_000L) {
                latestStop()
                return@LaunchedEffect
            }
            // A 250 ms tick is fine enough for a whole-second label. For example, at 2 750 ms the
            // label shows 2s.
            delay(250L)
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // While recording, a tap always stops and counts as handled; otherwise the tap counts as
        // handled only when onStart returns true.
        FilledTonalIconButton(
            onClick = {
                val handled = when {
                    recording -> {
                        latestStop()
                        true
                    }
                    else -> onStart()
                }
                if (handled) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
            },
            modifier = Modifier.size(48.dp),
            enabled = enabled
        ) {
            // While busy, a spinner replaces the icon, but the button's enabled state still comes
            // only from enabled.
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                AnimatedContent(
                    targetState = recording,
                    transitionSpec = MomentRecordFadeTransition(profile),
                    label = "momentRecordingIcon",
                    content = lifeScreenMomentVoiceAreaLambda2
                )
            }
        }
        // The label appears only while recording and shows whole seconds rounded down from
        // elapsedMs.
        if (recording) {
            Text(
                text = "${elapsedMs / 1000L}s",
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
