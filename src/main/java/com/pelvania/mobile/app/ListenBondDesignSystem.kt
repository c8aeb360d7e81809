/*
 * Builds the app's visual layer on top of Material 3. It defines typography and shape sets, maps a
 * ColorScheme onto the positional ListenBondColors palette for light and dark, and supplies colors
 * for content drawn over media. It also provides themed buttons, surfaces and small decorative
 * pieces. Every control follows the same press path: a remembered MutableInteractionSource feeds a
 * press-derived scale, and that scale is animated with the motion profile's spec and applied
 * through graphicsLayer. Clicks can fire a haptic before the caller's callback. Palette reads go
 * through rememberListenBondColors, so these composables take their colors from whatever
 * LocalListenBondColors is provided above them.
 */
package com.pelvania.mobile.app

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Sets twelve of the Material text roles; any role not passed here, such as displayLarge or
 * headlineLarge, keeps the Typography constructor default. Display, headline and titleLarge use
 * zero letter spacing, while the smaller roles get positive tracking, from 0.1sp up to 0.5sp.
 */
internal val pelvaniaTypography =
    Typography(
        displaySmall =
            TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 36.sp,
                lineHeight = 44.sp,
                letterSpacing = 0.sp,
            ),
        headlineMedium =
            TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 28.sp,
                lineHeight = 36.sp,
                letterSpacing = 0.sp,
            ),
        headlineSmall =
            TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 24.sp,
                lineHeight = 32.sp,
                letterSpacing = 0.sp,
            ),
        titleLarge =
            TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = 20.sp,
                lineHeight = 28.sp,
                letterSpacing = 0.sp,
            ),
        titleMedium =
            TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                letterSpacing = 0.15.sp,
            ),
        titleSmall =
            TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.1.sp,
            ),
        bodyLarge =
            TextStyle(
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                letterSpacing = 0.5.sp,
            ),
        bodyMedium =
            TextStyle(
                fontWeight = FontWeight.Normal,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.25.sp,
            ),
        bodySmall =
            TextStyle(
                fontWeight = FontWeight.Normal,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.4.sp,
            ),
        labelLarge =
            TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                letterSpacing = 0.1.sp,
            ),
        labelMedium =
            TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.5.sp,
            ),
        labelSmall =
            TextStyle(
                fontWeight = FontWeight.Medium,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                letterSpacing = 0.5.sp,
            ),
    )

/**
 * Pairs the steps into two radii: extraSmall and small are both 8dp, and large and extraLarge are
 * both 20dp, with medium at 12dp. ListenBondGlassSurface falls back to MaterialTheme.shapes.large,
 * which is 20dp whenever this set is the one installed in the theme.
 */
internal val pelvaniaShapes =
    Shapes(
        extraSmall = RoundedCornerShape(8.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(20.dp),
    )

/**
 * Composites this color, at the given alpha, over [surface].
 */
private fun Color.toneOn(surface: Color, alpha: Float): Color = copy(alpha = alpha).compositeOver(surface)

/**
 * Builds the palette by passing arguments by position, so each list must keep the exact order of
 * the ListenBondColors constructor parameters; moving one entry silently reassigns a color to a
 * different role. The leading Boolean mirrors darkTheme. The default scheme comes from
 * pelvaniaColorScheme with the same flag, so the scheme and the branch agree unless a caller
 * passes its own scheme.
 */
fun listenBondCoreColors(
    darkTheme: Boolean = false,
    colorScheme: ColorScheme = pelvaniaColorScheme(darkTheme),
): ListenBondColors {
    // The branch is chosen by darkTheme alone and not by inspecting colorScheme. A light scheme
    // passed with darkTheme = true still gets the dark alphas and container choices.
    return if (darkTheme) {
    // Dark mapping: it uses stronger tints than light, for example a primary overlay of 0.32
    // against 0.2 and scrims of 0.34 and 0.26 against 0.1 and 0.08. It leans on the
    // surfaceContainer levels, and two glass-like entries are surfaceContainerHigh and
    // surfaceContainer at 0.92 alpha.
    ListenBondColors(
        true,
        colorScheme.background,
        colorScheme.primaryContainer,
        colorScheme.surface,
        colorScheme.surfaceVariant,
        colorScheme.surfaceContainer,
        colorScheme.surfaceContainerHigh,
        colorScheme.surfaceDim,
        colorScheme.outline,
        colorScheme.outlineVariant,
        colorScheme.surfaceContainerLow,
        colorScheme.secondaryContainer,
        colorScheme.primary.copy(alpha = 0.32f),
        colorScheme.scrim.copy(alpha = 0.34f),
        colorScheme.scrim.copy(alpha = 0.26f),
        colorScheme.primary.copy(alpha = 0.2f),
        colorScheme.onSurface.copy(alpha = 0.08f),
        colorScheme.onPrimary,
        colorScheme.background,
        colorScheme.surface,
        colorScheme.primary.copy(alpha = 0.32f),
        colorScheme.onSurface,
        colorScheme.onSurfaceVariant,
        colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
        colorScheme.primary,
        colorScheme.secondaryContainer,
        colorScheme.primary,
        colorScheme.secondary,
        colorScheme.surfaceContainer,
        colorScheme.outlineVariant,
        colorScheme.surfaceVariant,
        colorScheme.outline,
        colorScheme.surfaceContainerHigh,
        colorScheme.primary.copy(alpha = 0.46f),
        colorScheme.surfaceContainer,
        colorScheme.outlineVariant.copy(alpha = 0.72f),
        colorScheme.primary,
        colorScheme.onSurfaceVariant,
        colorScheme.surfaceVariant,
        colorScheme.error,
        colorScheme.primary,
        colorScheme.surfaceContainerHigh,
        colorScheme.outlineVariant,
        colorScheme.surfaceContainer,
        colorScheme.outline,
        colorScheme.secondaryContainer,
        colorScheme.secondary,
        colorScheme.onSurfaceVariant,
        colorScheme.onPrimary,
        colorScheme.surface,
        colorScheme.surface,
        colorScheme.primary.copy(alpha = 0.32f),
        colorScheme.secondary.copy(alpha = 0.18f),
        colorScheme.surfaceContainerHigh.copy(alpha = 0.92f),
        colorScheme.surfaceContainer.copy(alpha = 0.92f),
        colorScheme.surfaceContainer,
        colorScheme.surfaceContainer,
        colorScheme.outline,
        colorScheme.outlineVariant,
        colorScheme.primary,
        colorScheme.onPrimary,
        colorScheme.secondary,
        colorScheme.onSecondary,
    )
    } else {
    // Light mapping: where the dark list uses container levels, this one often uses
    // surfaceVariant, primaryContainer, surfaceContainerLowest and surfaceContainerLow. Its
    // overlay alphas are lower, for example a 0.15 primary tint and surface at 0.75.
    ListenBondColors(
        false,
        colorScheme.background,
        colorScheme.primaryContainer,
        colorScheme.surface,
        colorScheme.surfaceVariant,
        colorScheme.surfaceVariant,
        colorScheme.primaryContainer,
        colorScheme.surfaceDim,
        colorScheme.outline,
        colorScheme.outlineVariant,
        colorScheme.surfaceVariant,
        colorScheme.secondaryContainer,
        colorScheme.primary.copy(alpha = 0.2f),
        colorScheme.scrim.copy(alpha = 0.1f),
        colorScheme.scrim.copy(alpha = 0.08f),
        colorScheme.primary.copy(alpha = 0.15f),
        colorScheme.surface.copy(alpha = 0.75f),
        colorScheme.onPrimary,
        colorScheme.background,
        colorScheme.surfaceVariant,
        colorScheme.primary.copy(alpha = 0.2f),
        colorScheme.onSurface,
        colorScheme.onSurfaceVariant,
        colorScheme.onSurfaceVariant.copy(alpha = 0.9f),
        colorScheme.primary,
        colorScheme.primaryContainer,
        colorScheme.primary,
        colorScheme.secondary,
        colorScheme.surfaceVariant,
        colorScheme.outlineVariant,
        colorScheme.surfaceVariant,
        colorScheme.outlineVariant,
        colorScheme.secondaryContainer,
        colorScheme.primary.copy(alpha = 0.5f),
        colorScheme.surfaceContainer,
        colorScheme.outlineVariant.copy(alpha = 0.6f),
        colorScheme.primary,
        colorScheme.onSurfaceVariant,
        colorScheme.surfaceVariant,
        colorScheme.error,
        colorScheme.primary,
        colorScheme.surfaceContainerLowest,
        colorScheme.outlineVariant,
        colorScheme.surfaceContainerLow,
        colorScheme.outline,
        colorScheme.secondaryContainer,
        colorScheme.secondary,
        colorScheme.onSurfaceVariant,
        colorScheme.onPrimary,
        colorScheme.surface,
        colorScheme.surface,
        colorScheme.primary.copy(alpha = 0.2f),
        colorScheme.secondary.copy(alpha = 0.14f),
        colorScheme.surfaceContainerLowest,
        colorScheme.surfaceContainerLow,
        colorScheme.surfaceContainer,
        colorScheme.surfaceContainer,
        colorScheme.outline,
        colorScheme.outlineVariant,
        colorScheme.primary,
        colorScheme.onPrimary,
        colorScheme.secondary,
        colorScheme.onSecondary,
    )
    }
}

/**
 * Returns the shared media surface color with only its alpha replaced, so the hue is the same in
 * every theme. The four cases give 0.38 for dark and strong, 0.28 for dark, 0.26 for light and
 * strong, and 0.18 for light. Strong adds 0.10 in dark and 0.08 in light.
 */
fun listenBondMediaScrim(colors: ListenBondColors, strong: Boolean = false): Color =
    listenBondMediaSurface.copy(
        alpha =
            when {
                // This case must stay above the plain isDark case. If it came after, a strong dark
                // scrim would match colors.isDark first and get 0.28.
                colors.isDark && strong -> 0.38f
                colors.isDark -> 0.28f
                strong -> 0.26f
                else -> 0.18f
            },
    )

fun listenBondTransparentColor(): Color = listenBondTransparent

fun listenBondMediaBaseSurface(): Color = listenBondMediaSurface

/**
 * Packed ARGB Int form of the media surface, for APIs that take an Int color instead of a Compose
 * Color.
 */
fun listenBondMediaBaseSurfaceArgb(): Int = listenBondMediaBaseSurface().toArgb()

fun listenBondTransparentArgb(): Int = listenBondTransparentColor().toArgb()

/**
 * Wraps imePadding in composed, so the keyboard inset is resolved in each element's own
 * composition; inputs using it are padded up by the soft keyboard's height.
 */
fun Modifier.listenBondImeAwareInput(): Modifier = composed { imePadding() }

/**
 * The canvas background is the media text color rather than the media surface color, returned as a
 * packed Int.
 */
fun listenBondMediaCanvasBackgroundArgb(): Int = listenBondMediaText.toArgb()

/**
 * Plain black whatever the theme.
 */
fun listenBondExportCanvasBlackArgb(): Int = Color.Black.toArgb()

/**
 * The alpha is clamped before use, so 1.4 gives a fully opaque color and -0.2 a fully transparent
 * one. listenBondOnMediaTextColor does not clamp its alpha.
 */
fun listenBondScrimArgb(alpha: Float): Int = listenBondMediaSurface.copy(alpha = alpha.coerceIn(0f, 1f)).toArgb()

fun listenBondOnMediaTextColor(alpha: Float = 1f): Color = listenBondMediaText.copy(alpha = alpha)

/**
 * The base color flips with the theme. Dark uses the media surface at 0.24, and light uses the
 * media text color at 0.42.
 */
fun listenBondOnMediaControlSurface(colors: ListenBondColors): Color =
    if (colors.isDark) listenBondMediaSurface.copy(alpha = 0.24f) else listenBondMediaText.copy(alpha = 0.42f)

/**
 * Border over media, taken from the media text color at 0.18 alpha in dark and 0.48 in light.
 */
fun listenBondOnMediaControlBorder(colors: ListenBondColors): Color =
    listenBondOnMediaTextColor(if (colors.isDark) 0.18f else 0.48f)

/**
 * Only reads the nearest LocalListenBondColors value; nothing is built or remembered here, so the
 * palette comes from whichever provider encloses the caller.
 */
@Composable
fun rememberListenBondColors(): ListenBondColors = LocalListenBondColors.current

/**
 * Shared by the three buttons below. It turns the press state of the given source into an animated
 * scale, which the caller applies through graphicsLayer. The source must be the same one handed to
 * the button, or presses are never seen.
 */
@Composable
private fun listenBondControlFeedbackScale(
    enabled: Boolean,
    feedback: ListenBondInteractionFeedback,
    source: MutableInteractionSource,
    scaleFeedback: Boolean = true,
): Float {
    val profile = rememberListenBondMotionProfile()
    val pressed by source.collectIsPressedAsState()
    val pressedScale =
        when {
            // Reduced motion pins the pressed scale at 1, so nothing shrinks even while the
            // control is held.
            profile.reducedMotion -> 1f
            // Strong shrinks by 2.8% and Subtle by 0.8%. Standard, and any other feedback value,
            // uses the profile's own controlPressedScale.
            feedback == ListenBondInteractionFeedback.Strong -> 0.972f
            feedback == ListenBondInteractionFeedback.Subtle -> 0.992f
            else -> profile.controlPressedScale
        }
    // The target is the pressed scale only when scaling is allowed, the control is enabled and a
    // press is active; otherwise it is 1. On release the value animates back to 1 with the
    // profile's spec.
    val scale by animateFloatAsState(
        targetValue = if (scaleFeedback && enabled && pressed) pressedScale else 1f,
        animationSpec = listenBondControlAnimationSpec(profile),
        label = "listen-bond-control-feedback-scale",
    )
    return scale
}

/**
 * Makes any element a clickable control with the same press scale, haptic and semantics as the
 * buttons. feedback defaults to interactionFeedback, so an explicit feedback wins when both are
 * given. onClickLabel falls back to label, and contentDescription takes priority over
 * semanticLabel.
 */
fun Modifier.listenBondPressable(
    enabled: Boolean = true,
    interactionFeedback: ListenBondInteractionFeedback = ListenBondInteractionFeedback.Standard,
    role: Role? = Role.Button,
    onClickLabel: String? = null,
    hapticFeedback: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    useDefaultIndication: Boolean = true,
    scaleFeedback: Boolean = true,
    feedback: ListenBondInteractionFeedback = interactionFeedback,
    label: String? = null,
    contentDescription: String? = null,
    semanticLabel: String? = null,
    onClick: () -> Unit,
): Modifier =
    composed {
        val profile = rememberListenBondMotionProfile()
        val view = LocalView.current
        // The local source is remembered on every composition, even when the caller supplies one,
        // so the remembered slots stay the same whichever source is used.
        val localInteractionSource = remember { MutableInteractionSource() }
        val bondInteractionSource = interactionSource ?: localInteractionSource
        // With useDefaultIndication the given indication is used, or the theme's LocalIndication
        // if none is given. Without it, the given indication is used as is, so passing null draws
        // no press indication.
        val resolvedIndication = if (useDefaultIndication) indication ?: LocalIndication.current else indication
        val pressed by bondInteractionSource.collectIsPressedAsState()
        // Repeats the press-scale table from listenBondControlFeedbackScale: reduced motion gives
        // 1, Strong 0.972, Subtle 0.992, else the profile value. A change to the scales has to be
        // made in both places.
        val pressedScale =
            when {
                profile.reducedMotion -> 1f
                feedback == ListenBondInteractionFeedback.Strong -> 0.972f
                feedback == ListenBondInteractionFeedback.Subtle -> 0.992f
                else -> profile.controlPressedScale
            }
        val scale by animateFloatAsState(
            targetValue = if (scaleFeedback && enabled && pressed) pressedScale else 1f,
            animationSpec = listenBondControlAnimationSpec(profile),
            label = "listen-bond-pressable-scale",
        )
        // Chain order: the minimum interactive size first, then the scale layer, then clickable
        // with the shared source, then an optional semantics node carrying the description. The
        // layer block is remembered keyed on scale, so a new block is made each time the animated
        // scale changes.
        minimumInteractiveComponentSize().graphicsLayer(
            remember<GraphicsLayerScope.() -> Unit>(scale) {
                {
                    scaleX = scale
                    scaleY = scale
                }
            },
        ).clickable(
            interactionSource = bondInteractionSource,
            indication = resolvedIndication,
            enabled = enabled,
            onClickLabel = onClickLabel ?: label,
            role = role,
            onClick = {
                if (hapticFeedback) {
                    // The haptic runs before the caller's onClick, and only when hapticFeedback is
                    // true.
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
                onClick()
            },
        ).then(
            (contentDescription ?: semanticLabel)?.let { description ->
                Modifier.semantics { this.contentDescription = description }
            } ?: Modifier,
        )
    }

/**
 * Fills the available space with the Material background color from MaterialTheme, not a palette
 * entry, and passes the palette to the content lambda.
 */
@Composable
fun ListenBondScreenBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(ListenBondColors) -> Unit,
) {
    val colors = rememberListenBondColors()
    val scheme = MaterialTheme.colorScheme
    Box(
        modifier = modifier.fillMaxSize().background(scheme.background),
    ) {
        content(colors)
    }
}

/**
 * Picks surfaceGlassStrong when emphasized and surfaceSoft otherwise. The result is remembered on
 * the flag and both colors, so a palette change yields a new value.
 */
@Composable
fun rememberListenBondBlushSurfaceColors(emphasized: Boolean = false): ListenBondBlushSurfaceColors {
    val colors = rememberListenBondColors()
    return remember(emphasized, colors.surfaceSoft, colors.surfaceGlassStrong) {
        ListenBondBlushSurfaceColors(
            background = if (emphasized) colors.surfaceGlassStrong else colors.surfaceSoft,
        )
    }
}

/**
 * Disabled states use onSurface at 12% for the container and 38% for the content.
 */
@Composable
fun listenBondPrimaryButtonColors(): ButtonColors {
    val scheme = MaterialTheme.colorScheme
    return ButtonDefaults.buttonColors(
        containerColor = scheme.primary,
        contentColor = scheme.onPrimary,
        disabledContainerColor = scheme.onSurface.copy(alpha = 0.12f),
        disabledContentColor = scheme.onSurface.copy(alpha = 0.38f),
    )
}

/**
 * Outlined style on surfaceContainerLow with primary content; a disabled container is onSurface at
 * 8%.
 */
@Composable
fun listenBondSecondaryButtonColors(): ButtonColors {
    val scheme = MaterialTheme.colorScheme
    return ButtonDefaults.outlinedButtonColors(
        containerColor = scheme.surfaceContainerLow,
        contentColor = scheme.primary,
        disabledContainerColor = scheme.onSurface.copy(alpha = 0.08f),
        disabledContentColor = scheme.onSurface.copy(alpha = 0.38f),
    )
}

/**
 * An explicit contentColor overrides danger. Without one, danger selects the error color and
 * otherwise primary.
 */
@Composable
fun listenBondTextActionColors(
    danger: Boolean = false,
    contentColor: Color? = null,
): ButtonColors {
    val scheme = MaterialTheme.colorScheme
    return ButtonDefaults.textButtonColors(
        contentColor = contentColor ?: if (danger) scheme.error else scheme.primary,
        disabledContentColor = scheme.onSurface.copy(alpha = 0.38f),
    )
}

/**
 * Filled pill button with the Standard press scale and a fixed height from ListenBondSizing. Every
 * elevation state is set to none, so it stays flat when pressed, focused or hovered.
 */
@Composable
fun ListenBondPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hapticFeedback: Boolean = true,
    scaleFeedback: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val view = LocalView.current
    // This one source is handed to both the scale helper and Button. Button emits its press
    // interactions into it, and the helper collects them to drive the shrink.
    val source = remember { MutableInteractionSource() }
    val feedbackScale =
        listenBondControlFeedbackScale(
            enabled = enabled,
            feedback = ListenBondInteractionFeedback.Standard,
            source = source,
            scaleFeedback = scaleFeedback,
        )
    // The haptic, when enabled, fires before the caller's onClick.
    Button(
        onClick = {
            if (hapticFeedback) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            onClick()
        },
        modifier =
            modifier
                .height(ListenBondSizing.primaryButtonHeight)
                .graphicsLayer(
                    remember<GraphicsLayerScope.() -> Unit>(feedbackScale) {
                        {
                            scaleX = feedbackScale
                            scaleY = feedbackScale
                        }
                    },
                ),
        enabled = enabled,
        shape = ListenBondShapes.full,
        colors = listenBondPrimaryButtonColors(),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = ListenBondElevation.none,
            pressedElevation = ListenBondElevation.none,
            focusedElevation = ListenBondElevation.none,
            hoveredElevation = ListenBondElevation.none,
            disabledElevation = ListenBondElevation.none,
        ),
        interactionSource = source,
        content = content,
    )
}

/**
 * Outlined pill with the Subtle press scale and the same height as the primary button. Its
 * hairline border is the outline color when enabled and onSurface at 12% when disabled.
 */
@Composable
fun ListenBondSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hapticFeedback: Boolean = true,
    scaleFeedback: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val view = LocalView.current
    val source = remember { MutableInteractionSource() }
    val feedbackScale =
        listenBondControlFeedbackScale(
            enabled = enabled,
            feedback = ListenBondInteractionFeedback.Subtle,
            source = source,
            scaleFeedback = scaleFeedback,
        )
    OutlinedButton(
        onClick = {
            if (hapticFeedback) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            onClick()
        },
        modifier =
            modifier
                .height(ListenBondSizing.primaryButtonHeight)
                .graphicsLayer(
                    remember<GraphicsLayerScope.() -> Unit>(feedbackScale) {
                        {
                            scaleX = feedbackScale
                            scaleY = feedbackScale
                        }
                    },
                ),
        enabled = enabled,
        shape = ListenBondShapes.full,
        colors = listenBondSecondaryButtonColors(),
        border = BorderStroke(
            width = ListenBondStroke.hairline,
            color = if (enabled) scheme.outline else scheme.onSurface.copy(alpha = 0.12f),
        ),
        interactionSource = source,
        content = content,
    )
}

/**
 * Text-only pill with the Subtle press scale. scaleFeedback is not passed, so the scale always
 * applies. contentPadding defaults to the Material text-button padding.
 */
@Composable
fun ListenBondTextAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    contentColor: Color? = null,
    hapticFeedback: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    requestDismiss: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val view = LocalView.current
    // The keyboard controller can be null. In that case requestDismiss does nothing and onClick
    // still runs, after the optional haptic and the keyboard hide.
    val keyboard = LocalSoftwareKeyboardController.current
    val source = remember { MutableInteractionSource() }
    val feedbackScale =
        listenBondControlFeedbackScale(
            enabled = enabled,
            feedback = ListenBondInteractionFeedback.Subtle,
            source = source,
        )
    TextButton(
        onClick = {
            if (hapticFeedback) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            if (requestDismiss) keyboard?.hide()
            onClick()
        },
        modifier =
            modifier
                .minimumInteractiveComponentSize()
                .graphicsLayer(
                    remember<GraphicsLayerScope.() -> Unit>(feedbackScale) {
                        {
                            scaleX = feedbackScale
                            scaleY = feedbackScale
                        }
                    },
                ),
        enabled = enabled,
        shape = ListenBondShapes.full,
        colors = listenBondTextActionColors(danger = danger, contentColor = contentColor),
        contentPadding = contentPadding,
        interactionSource = source,
        content = content,
    )
}

/**
 * Text-field colors shared by both tones. Focus turns the border and label primary, error states
 * use the error color, and disabled text, labels and placeholders fall to onSurface at 38%.
 */
@Composable
fun listenBondTextFieldColors(
    tone: ListenBondTextFieldTone = ListenBondTextFieldTone.GLASS,
): TextFieldColors {
    val colors = rememberListenBondColors()
    val scheme = MaterialTheme.colorScheme
    // GLASS uses the palette's inputFill, and AUTH uses the plain Material surface. The same color
    // fills the field in every state: focused, unfocused, disabled and error.
    val containerColor =
        when (tone) {
            ListenBondTextFieldTone.GLASS -> colors.inputFill
            ListenBondTextFieldTone.AUTH -> scheme.surface
        }
    // Both tones give scheme.outline, so with these branches the tone changes only the container
    // color.
    val borderColor =
        when (tone) {
            ListenBondTextFieldTone.GLASS -> scheme.outline
            ListenBondTextFieldTone.AUTH -> scheme.outline
        }
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = scheme.onSurface,
        unfocusedTextColor = scheme.onSurface,
        disabledTextColor = scheme.onSurface.copy(alpha = 0.38f),
        errorTextColor = scheme.onSurface,
        focusedContainerColor = containerColor,
        unfocusedContainerColor = containerColor,
        disabledContainerColor = containerColor,
        errorContainerColor = containerColor,
        cursorColor = scheme.primary,
        errorCursorColor = scheme.error,
        selectionColors = null,
        focusedBorderColor = scheme.primary,
        unfocusedBorderColor = borderColor,
        disabledBorderColor = borderColor,
        errorBorderColor = scheme.error,
        focusedLabelColor = scheme.primary,
        unfocusedLabelColor = scheme.onSurfaceVariant,
        disabledLabelColor = scheme.onSurface.copy(alpha = 0.38f),
        errorLabelColor = scheme.error,
        focusedPlaceholderColor = scheme.onSurfaceVariant.copy(alpha = 0.72f),
        unfocusedPlaceholderColor = scheme.onSurfaceVariant.copy(alpha = 0.62f),
        disabledPlaceholderColor = scheme.onSurface.copy(alpha = 0.38f),
        focusedSupportingTextColor = scheme.onSurfaceVariant,
        unfocusedSupportingTextColor = scheme.onSurfaceVariant,
        errorSupportingTextColor = scheme.error,
    )
}

/**
 * Base surface behind the other surfaces here. It resolves the shape, falling back to the theme's
 * large shape, and the color, falling back to surfaceGlass. It caps the shadow and adds a hairline
 * border only when a border color is given.
 */
@Composable
fun ListenBondGlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    borderColor: Color? = null,
    backgroundColor: Color? = null,
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = rememberListenBondColors()
    val surfaceShape = shape ?: MaterialTheme.shapes.large
    val surfaceColor = backgroundColor ?: colors.surfaceGlass
    // The shadow is capped at 2dp in dark and 4dp in light. A request for 8dp becomes 4dp in light
    // and 2dp in dark, and 0dp stays 0.
    val effectiveShadowElevation = minOf(shadowElevation, if (colors.isDark) 2.dp else 4.dp)
    val effectiveBorderColor = borderColor
    val shadowModifier =
        if (effectiveShadowElevation > ListenBondElevation.none) {
            modifier.shadow(
                elevation = effectiveShadowElevation,
                shape = surfaceShape,
                ambientColor = colors.shadowLarge,
                spotColor = if (colors.isDark) colors.shadowLarge else colors.shadowMedium,
            )
        } else {
            modifier
        }
    // Surface's own shadowElevation is forced to none, so the only shadow is the palette-colored
    // one above and it is not drawn twice.
    Surface(
        modifier = shadowModifier,
        shape = surfaceShape,
        color = surfaceColor,
        tonalElevation = tonalElevation,
        shadowElevation = ListenBondElevation.none,
        border = effectiveBorderColor?.let {
            BorderStroke(
                width = ListenBondStroke.hairline,
                color = it,
            )
        },
    ) {
        // Content sits in a width-filling box clipped to the same shape, so children cannot draw
        // past the rounded corners.
        Box(modifier = Modifier.fillMaxWidth().clip(surfaceShape)) { content() }
    }
}

/**
 * Glass surface with no border, tonal elevation or shadow, filled with the blush background for
 * the given emphasis. It hands the palette to its content.
 */
@Composable
fun ListenBondBlushGlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    emphasized: Boolean = false,
    content: @Composable BoxScope.(ListenBondColors) -> Unit,
) {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        modifier = modifier,
        shape = shape,
        borderColor = null,
        backgroundColor = rememberListenBondBlushSurfaceColors(emphasized).background,
        tonalElevation = ListenBondElevation.none,
        shadowElevation = ListenBondElevation.none,
    ) {
        content(colors)
    }
}

/**
 * The glyph has no content description, so it adds no accessibility label; any description has to
 * come from the control that contains it.
 */
@Composable
fun ListenBondBackGlyph(
    tint: Color = MaterialTheme.colorScheme.onSurface,
    modifier: Modifier = Modifier,
) {
    Icon(
        imageVector = Icons.Rounded.ChevronLeft,
        contentDescription = null,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Card surface that defaults to ListenBondShapes.rockTeaCard and fills with surfaceSoft. It uses
 * tonal elevation level1 and no shadow.
 */
@Composable
fun ListenBondModuleSurface(
    modifier: Modifier = Modifier,
    shape: Shape? = null,
    content: @Composable BoxScope.(ListenBondColors) -> Unit,
) {
    val colors = rememberListenBondColors()
    ListenBondGlassSurface(
        modifier = modifier,
        shape = shape ?: ListenBondShapes.rockTeaCard,
        borderColor = null,
        backgroundColor = colors.surfaceSoft,
        tonalElevation = ListenBondElevation.level1,
        shadowElevation = ListenBondElevation.none,
    ) {
        content(colors)
    }
}

/**
 * A full-width 1dp rule in the palette's lineSoft color.
 */
@Composable
fun ListenBondTopHairline(modifier: Modifier = Modifier) {
    val colors = rememberListenBondColors()
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(colors.lineSoft),
    )
}

/**
 * Sets no size of its own; the caller's modifier decides how big the circle is. Active fills with
 * accentSoft at 0.86 alpha in dark and 0.92 in light and uses an accentHighlight border. Inactive
 * is transparent with a glassBorder border.
 */
@Composable
fun ListenBondAvatarHalo(
    modifier: Modifier = Modifier,
    active: Boolean,
) {
    val colors = rememberListenBondColors()
    Box(
        modifier =
            modifier
                .clip(CircleShape)
                .background(
                    if (active) {
                        colors.accentSoft.copy(alpha = if (colors.isDark) 0.86f else 0.92f)
                    } else {
                        listenBondTransparentColor()
                    },
                )
                .border(
                    width = ListenBondStroke.hairline,
                    color = if (active) colors.accentHighlight else colors.glassBorder,
                    shape = CircleShape,
                ),
    )
}
