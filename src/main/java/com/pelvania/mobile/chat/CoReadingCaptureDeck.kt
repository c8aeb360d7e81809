/*
 * Builds the Compose pieces of a co-reading capture screen: a status pill, a card container, round
 * and speed-step buttons, a progress strip and a bar waveform. Looping motion is gated in two
 * layers. rememberCoReadingAutoScrollAllowed combines lifecycle, window focus and a
 * touch-exploration listener, and rememberCoReadingAutoMotionEnabled adds the reduced-motion
 * preference, which CoReadingWaveform reads before running its pulse. Status labels map to a tone
 * by keyword matching, and that tone picks the colors in CoReadingStateRibbon. Most pieces accept
 * an immersive flag or nullable color overrides that replace theme colors with on-media or caller
 * colors.
 */
package com.pelvania.mobile.chat

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelvania.mobile.app.ListenBondElevation
import com.pelvania.mobile.app.ListenBondInteractionFeedback
import com.pelvania.mobile.app.ListenBondLoopMotion
import com.pelvania.mobile.app.ListenBondShapes
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing
import com.pelvania.mobile.app.ListenBondStroke
import com.pelvania.mobile.app.listenBondFadeAnimationSpec
import com.pelvania.mobile.app.listenBondLoopAnimationSpec
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.listenBondPressable
import com.pelvania.mobile.app.rememberListenBondColors
import com.pelvania.mobile.app.rememberListenBondMotionProfile

/** Auto-scroll is allowed only while resumed, window-focused and touch exploration is off. */
@Composable
internal fun rememberCoReadingAutoScrollAllowed(): Boolean {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting currentStateFlow recomposes on every lifecycle move, so the result turns false as
    // soon as the owner drops below RESUMED.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Keyed on context so the service lookup is not repeated on each recomposition.
    val manager = remember(context) {
        context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    }
    // Seeded with the current value so the first composition is correct before the listener ever
    // fires; the listener only reports later changes.
    val touchExplorationEnabled = remember(manager) {
        mutableStateOf(manager.isTouchExplorationEnabled)
    }
    // Registration is tied to the manager and undone in onDispose, so a new manager gets a fresh
    // listener and leaving composition leaves none behind on the system service.
    DisposableEffect(manager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            touchExplorationEnabled.value = enabled
        }
        manager.addTouchExplorationStateChangeListener(listener)
        onDispose {
            manager.removeTouchExplorationStateChangeListener(listener)
        }
    }
    // All three conditions must hold; for example, resumed and focused but with touch exploration
    // on still yields false.
    return lifecycleState.isAtLeast(Lifecycle.State.RESUMED) &&
        LocalWindowInfo.current.isWindowFocused &&
        !touchExplorationEnabled.value
}

@Composable
internal fun rememberCoReadingAutoMotionEnabled(): Boolean {
    // The && short-circuits, so the motion profile is only read when the auto-scroll gate already
    // passes.
    return rememberCoReadingAutoScrollAllowed() && !rememberListenBondMotionProfile().reducedMotion
}

/**
 * Substring checks run in fixed order: warning keywords first, then active, then preview. A label
 * holding both a warning and an active keyword therefore resolves to WARNING, and a label matching
 * none is NEUTRAL.
 */
internal fun resolveCoReadingStateTone(label: String): CoReadingStateTone = when {
    label.contains("失败") || label.contains("错误") -> CoReadingStateTone.WARNING
    label.contains("录音中") || label.contains("正在处理") || label.contains("处理中") -> CoReadingStateTone.ACTIVE
    label.contains("试听") || label.contains("预览") -> CoReadingStateTone.PREVIEW
    else -> CoReadingStateTone.NEUTRAL
}

/**
 * Tone defaults from the label, so callers pass it only to override keyword matching; immersive
 * replaces container and text colors for every tone, while the dot still follows the tone.
 */
@Composable
internal fun CoReadingStateRibbon(
    label: String,
    tone: CoReadingStateTone = resolveCoReadingStateTone(label),
    immersive: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val bondColors = rememberListenBondColors()
    val colorScheme = MaterialTheme.colorScheme
    // ACTIVE and WARNING share the error container pair, so only the label text tells recording
    // apart from failure.
    val containerColor = when {
        immersive -> listenBondOnMediaTextColor(0.10f)
        tone == CoReadingStateTone.ACTIVE || tone == CoReadingStateTone.WARNING -> colorScheme.errorContainer
        tone == CoReadingStateTone.PREVIEW -> colorScheme.secondaryContainer
        else -> colorScheme.surfaceContainerHigh
    }
    val textColor = when {
        immersive -> listenBondOnMediaTextColor()
        tone == CoReadingStateTone.ACTIVE || tone == CoReadingStateTone.WARNING -> colorScheme.onErrorContainer
        tone == CoReadingStateTone.PREVIEW -> colorScheme.onSecondaryContainer
        else -> colorScheme.onSurface
    }
    // A when expression over the enum must be exhaustive, so adding a tone fails compilation until
    // it gets a dot color here.
    val indicatorColor = when (tone) {
        CoReadingStateTone.ACTIVE, CoReadingStateTone.WARNING -> bondColors.danger
        CoReadingStateTone.PREVIEW -> bondColors.accentSecondary
        CoReadingStateTone.NEUTRAL -> bondColors.accent
    }
    // mergeDescendants folds the dot and text into one accessibility node with a fixed description
    // and the label as its state.
    Surface(
        modifier = modifier.semantics(mergeDescendants = true) {
            contentDescription = "共读状态"
            stateDescription = label
        },
        color = containerColor,
        shape = ListenBondShapes.full,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = ListenBondSpacing.lg, vertical = ListenBondSpacing.sm),
            horizontalArrangement = Arrangement.spacedBy(ListenBondSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(indicatorColor),
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = textColor,
            )
        }
    }
}

/**
 * backgroundColor falls back to surfaceContainerLow, and a border is drawn only when borderColor
 * is non-null; fillMaxWidth is applied after the caller's modifier.
 */
@Composable
internal fun CoReadingCaptureDeck(
    modifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
    shadowElevation: Dp = ListenBondElevation.none,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = backgroundColor ?: MaterialTheme.colorScheme.surfaceContainerLow,
        shape = MaterialTheme.shapes.extraLarge,
        shadowElevation = shadowElevation,
        border = borderColor?.let { BorderStroke(ListenBondStroke.hairline, it) },
    ) {
        // Children run in ColumnScope, so each item the caller emits gets xl spacing from the
        // next.
        Column(
            modifier = Modifier.padding(horizontal = ListenBondSpacing.xl3, vertical = ListenBondSpacing.xl3),
            verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.xl),
            content = content,
        )
    }
}

@Composable
internal fun CoReadingRoundAction(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    tone: CoReadingActionTone,
    modifier: Modifier = Modifier,
    size: Dp = ListenBondSizing.controlHeight,
    iconSize: Dp = 22.dp,
    contentColor: Color? = null,
    containerColor: Color? = null,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // A non-null contentColor bypasses the tone mapping entirely for the icon tint.
    val baseContent = contentColor ?: when (tone) {
        CoReadingActionTone.PRIMARY -> colorScheme.onPrimary
        CoReadingActionTone.TONAL -> colorScheme.onSecondaryContainer
        CoReadingActionTone.NEUTRAL -> colorScheme.onSurface
    }
    val disabledAlpha = 0.42f
    // For PRIMARY and TONAL, the caller color keeps its own alpha multiplied by the disabled
    // factor. For example, a 0.5-alpha containerColor on a disabled PRIMARY button gives 0.5 ×
    // 0.36 = 0.18. NEUTRAL ignores containerColor and uses an absolute 0.38 when disabled.
    val resolvedContainer = when (tone) {
        CoReadingActionTone.PRIMARY -> {
            val base = containerColor ?: colorScheme.primary
            base.copy(alpha = (containerColor?.alpha ?: 1f) * if (enabled) 1f else 0.36f)
        }
        CoReadingActionTone.TONAL -> {
            val base = containerColor ?: colorScheme.secondaryContainer
            base.copy(alpha = (containerColor?.alpha ?: 1f) * if (enabled) 1f else disabledAlpha)
        }
        CoReadingActionTone.NEUTRAL -> colorScheme.surfaceContainerHigh.copy(alpha = if (enabled) 1f else 0.38f)
    }
    // Alpha is set outright rather than multiplied, so any alpha on contentColor is replaced by 1
    // or 0.42.
    val resolvedContent = baseContent.copy(alpha = if (enabled) 1f else disabledAlpha)
    // A size below controlHeight is raised to it, so the circle never shrinks under the standard
    // control height even if a caller asks for less.
    Surface(
        modifier = modifier
            .size(size = size.coerceAtLeast(ListenBondSizing.controlHeight))
            .clip(CircleShape)
            .listenBondPressable(
                enabled = enabled,
                interactionFeedback = when (tone) {
                    // Only PRIMARY gets strong press feedback; TONAL and NEUTRAL share the subtle
                    // one.
                    CoReadingActionTone.PRIMARY -> ListenBondInteractionFeedback.Strong
                    CoReadingActionTone.TONAL -> ListenBondInteractionFeedback.Subtle
                    CoReadingActionTone.NEUTRAL -> ListenBondInteractionFeedback.Subtle
                },
                onClickLabel = contentDescription,
                onClick = onClick,
            ),
        color = resolvedContainer,
        shape = CircleShape,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                tint = resolvedContent,
            )
        }
    }
}

/**
 * The outer Box is a controlHeight touch target that takes the presses, while the visible disc
 * inside is only xl8 across.
 */
@Composable
internal fun CoReadingSpeedStepButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
    iconColor: Color? = null,
) {
    val bondColors = rememberListenBondColors()
    Box(
        modifier = Modifier
            .size(ListenBondSizing.controlHeight)
            .clip(CircleShape)
            .listenBondPressable(
                enabled = enabled,
                interactionFeedback = ListenBondInteractionFeedback.Subtle,
                onClickLabel = contentDescription,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A caller backgroundColor keeps its alpha scaled by 0.92 or 0.38; for example, 0.5 alpha
        // disabled gives 0.19. Without a caller color, surfaceContainerHigh gets those factors as
        // absolute alpha.
        Surface(
            modifier = Modifier.size(ListenBondSpacing.xl8),
            color = backgroundColor?.copy(alpha = (backgroundColor.alpha * if (enabled) 0.92f else 0.38f))
                ?: MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = if (enabled) 0.92f else 0.38f),
            shape = CircleShape,
            border = borderColor?.let { BorderStroke(ListenBondStroke.hairline, it) },
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Icon alpha is set outright to 1 or 0.42, discarding any alpha on iconColor.
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    modifier = Modifier.size(18.dp),
                    tint = (iconColor ?: bondColors.textPrimary).copy(alpha = if (enabled) 1f else 0.42f),
                )
            }
        }
    }
}

/**
 * Shows two labels above a rounded track whose fill animates toward the clamped progress, with an
 * optional thinner bar when inFlight is set.
 */
@Composable
internal fun CoReadingProgressStrip(
    progress: Float,
    leftLabel: String,
    rightLabel: String,
    immersive: Boolean = false,
    inFlight: Boolean = false,
) {
    val bondColors = rememberListenBondColors()
    val motionProfile = rememberListenBondMotionProfile()
    // Out-of-range input is clamped: 1.3 becomes 1 and −0.2 becomes 0; both the animation and the
    // semantics read this value.
    val safeProgress = progress.coerceIn(0f, 1f)
    val animatedProgress by animateFloatAsState(
        targetValue = safeProgress,
        animationSpec = listenBondFadeAnimationSpec(motionProfile),
        label = "co-reading-capture-progress",
    )
    val progressTrackColor = if (immersive) {
        listenBondOnMediaTextColor(0.18f)
    } else {
        MaterialTheme.colorScheme.surfaceContainerHighest
    }
    val progressColor = if (immersive) {
        listenBondOnMediaTextColor(0.92f)
    } else {
        MaterialTheme.colorScheme.primary
    }
    val labelColor = if (immersive) {
        listenBondOnMediaTextColor(0.72f)
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = "录音进度"
                // Blank labels are dropped before joining with a full-width comma, so a blank
                // right label yields just the left text with no trailing separator.
                stateDescription = listOf(leftLabel, rightLabel)
                    .filter { it.isNotBlank() }
                    .joinToString("，")
                // Semantics report the clamped target, not the animated value, so accessibility
                // sees the new progress immediately while the bar is still moving.
                progressBarRangeInfo = ProgressBarRangeInfo(current = safeProgress, range = 0f..1f)
            },
        verticalArrangement = Arrangement.spacedBy(ListenBondSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = leftLabel,
                style = MaterialTheme.typography.labelSmall,
                color = labelColor,
            )
            // The right label is skipped when blank, but the left Text is always laid out, which
            // keeps the SpaceBetween row anchored at the start.
            if (rightLabel.isNotBlank()) {
                Text(
                    text = rightLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (immersive) listenBondOnMediaTextColor(0.82f) else bondColors.textSecondary,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(ListenBondSpacing.xs)
                .clip(ListenBondShapes.full)
                .background(progressTrackColor),
        ) {
            // fillMaxWidth takes the animated fraction of the track, so a progress of 0 draws no
            // visible fill.
            Box(
                modifier = Modifier
                    .fillMaxWidth(animatedProgress)
                    .height(ListenBondSpacing.xs)
                    .clip(ListenBondShapes.full)
                    .background(progressColor),
            )
        }
        // The inFlight bar is static, full width and thinner than the track; it signals pending
        // work rather than an amount.
        if (inFlight) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(ListenBondSpacing.xxs)
                    .clip(ListenBondShapes.full)
                    .background(
                        progressColor.copy(alpha = 0.74f),
                    ),
            )
        }
    }
}

/**
 * Draws 18 rounded bars whose heights come from the duration, brightening and optionally pulsing
 * while recording.
 */
@Composable
internal fun CoReadingWaveform(
    durationMs: Int,
    recording: Boolean,
    immersive: Boolean = false,
    animateRecordingPulse: Boolean? = null,
    modifier: Modifier = Modifier,
) {
    val bondColors = rememberListenBondColors()
    // Fractions are recomputed only when durationMs changes, so the bar shape stays stable across
    // recompositions at the same duration.
    val bars = remember(durationMs) { buildVoiceWaveBarFractions(durationMs, 18) }
    val motionProfile = rememberListenBondMotionProfile()
    val animateAllowed = rememberCoReadingAutoMotionEnabled()
    // The pulse needs recording and the motion gate. An explicit animateRecordingPulse decides the
    // rest, and null falls back to the profile's decorativeGlowEnabled, so an explicit true still
    // cannot override reduced motion or a lost focus.
    val allowEmphasis = recording && animateAllowed && (animateRecordingPulse ?: motionProfile.decorativeGlowEnabled)
    // The transition exists only while emphasis is allowed; otherwise activeScale falls back to 1f
    // and no frame loop runs.
    val infiniteTransition = if (allowEmphasis) {
        rememberInfiniteTransition(label = "co-reading-capture-waveform")
    } else {
        null
    }
    val activeScale = infiniteTransition?.animateFloat(
        initialValue = 0.88f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = listenBondLoopAnimationSpec(
                motionProfile,
                ListenBondLoopMotion.CO_READING_WAVEFORM,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "co-reading-capture-waveform-pulse",
    )?.value ?: 1f
    // Alpha fades between 1 (recording) and 0.72 (idle) and is applied on top of each bar color's
    // own alpha below.
    val waveAlpha by animateFloatAsState(
        targetValue = if (recording) 1f else 0.72f,
        animationSpec = listenBondFadeAnimationSpec(motionProfile),
        label = "co-reading-capture-waveform-alpha",
    )
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            ListenBondSpacing.sm,
            Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        bars.forEachIndexed { index, fraction ->
            val barColor = when {
                // While recording, every third bar (indexes 0, 3, 6 and so on) gets the stronger
                // color to break up the row.
                recording && index % 3 == 0 -> if (immersive) listenBondOnMediaTextColor(0.9f) else bondColors.accentSecondary
                recording -> if (immersive) listenBondOnMediaTextColor(0.7f) else bondColors.accent
                immersive -> listenBondOnMediaTextColor(0.46f)
                else -> bondColors.glassBorder.copy(alpha = 0.72f)
            }
            Box(
                modifier = Modifier
                    .width(ListenBondSpacing.xs)
                    .height((fraction * 20f * (if (recording) activeScale else 0.92f) + 10f).dp)
                    .clip(ListenBondShapes.full)
                    .background(barColor.copy(alpha = barColor.alpha * waveAlpha)),
            )
        }
    }
}
