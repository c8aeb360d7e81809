/*
 * Builds the app's Material 3 light and dark color schemes from the ListenBondCoralPrimitives and
 * ListenBondFunctionalColors palettes, and adds small helpers that choose colors by a dark-theme
 * flag. A caller passes a Boolean to pelvaniaColorScheme, or to
 * resolveListenBondMaterialColorScheme, and gets one of the two schemes built once at top level.
 * The navigation and segmented role builders read from whatever ColorScheme they are given, so
 * their colors follow the scheme the caller chose. No mutable state is kept, so call order does
 * not matter.
 */
package com.pelvania.mobile.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Light surface tiers: Lowest is cardBackground; Low, Container and Variant all share
 * sectionBackground; High and Highest step up to veryLightPink and bubblePink. Only the ends of
 * the tier range differ.
 */
private val pelvaniaLightSurfaceContainerLowest: Color = ListenBondCoralPrimitives.cardBackground
private val pelvaniaLightSurfaceContainerLow: Color = ListenBondCoralPrimitives.sectionBackground
private val pelvaniaLightSurfaceContainer: Color = ListenBondCoralPrimitives.sectionBackground
private val pelvaniaLightSurfaceVariant: Color = ListenBondCoralPrimitives.sectionBackground
private val pelvaniaLightSurfaceContainerHigh: Color = ListenBondCoralPrimitives.veryLightPink
private val pelvaniaLightSurfaceContainerHighest: Color = ListenBondCoralPrimitives.bubblePink

/**
 * Every on-* content role here uses titleText, except onSurface (bodyText) and onSurfaceVariant
 * (secondaryText). Because outline and outlineVariant are both border, anything styled with either
 * role looks the same.
 */
val pelvaniaLightColorScheme: ColorScheme = lightColorScheme(
    primary = ListenBondCoralPrimitives.themeCoral,
    onPrimary = ListenBondCoralPrimitives.titleText,
    primaryContainer = ListenBondCoralPrimitives.veryLightPink,
    onPrimaryContainer = ListenBondCoralPrimitives.titleText,
    inversePrimary = ListenBondCoralPrimitives.themeDeep,
    secondary = ListenBondCoralPrimitives.softPink,
    onSecondary = ListenBondCoralPrimitives.titleText,
    secondaryContainer = ListenBondCoralPrimitives.bubblePink,
    onSecondaryContainer = ListenBondCoralPrimitives.titleText,
    tertiary = ListenBondCoralPrimitives.lightPink,
    onTertiary = ListenBondCoralPrimitives.titleText,
    tertiaryContainer = ListenBondCoralPrimitives.veryLightPink,
    onTertiaryContainer = ListenBondCoralPrimitives.titleText,
    background = ListenBondCoralPrimitives.pageBackground,
    onBackground = ListenBondCoralPrimitives.titleText,
    surface = ListenBondCoralPrimitives.cardBackground,
    onSurface = ListenBondCoralPrimitives.bodyText,
    surfaceVariant = ListenBondCoralPrimitives.sectionBackground,
    onSurfaceVariant = ListenBondCoralPrimitives.secondaryText,
    surfaceTint = ListenBondCoralPrimitives.themeCoral,
    inverseSurface = ListenBondCoralPrimitives.titleText,
    inverseOnSurface = ListenBondCoralPrimitives.cardBackground,
    error = ListenBondFunctionalColors.destructiveRed,
    onError = ListenBondFunctionalColors.onDestructiveRed,
    errorContainer = ListenBondFunctionalColors.destructiveRedContainer,
    onErrorContainer = ListenBondFunctionalColors.onDestructiveRedContainer,
    outline = ListenBondCoralPrimitives.border,
    outlineVariant = ListenBondCoralPrimitives.border,
    scrim = ListenBondCoralPrimitives.titleText,
    surfaceBright = ListenBondCoralPrimitives.cardBackground,
    surfaceContainer = pelvaniaLightSurfaceContainer,
    surfaceContainerHigh = pelvaniaLightSurfaceContainerHigh,
    surfaceContainerHighest = pelvaniaLightSurfaceContainerHighest,
    surfaceContainerLow = pelvaniaLightSurfaceContainerLow,
    surfaceContainerLowest = pelvaniaLightSurfaceContainerLowest,
    surfaceDim = ListenBondCoralPrimitives.sectionBackground,
)

/**
 * Swaps the light roles: background is titleText and surface is bodyText, with cardBackground as
 * the content color on them. primary, secondary, tertiary and error keep their light values. Only
 * the error container pair switches to the Dark functional variants. surfaceContainerHigh and
 * surfaceContainerHighest are both secondaryText.
 */
val pelvaniaDarkColorScheme: ColorScheme = darkColorScheme(
    primary = ListenBondCoralPrimitives.themeCoral,
    onPrimary = ListenBondCoralPrimitives.titleText,
    primaryContainer = ListenBondCoralPrimitives.themeDeep,
    onPrimaryContainer = ListenBondCoralPrimitives.titleText,
    inversePrimary = ListenBondCoralPrimitives.themeDeep,
    secondary = ListenBondCoralPrimitives.softPink,
    onSecondary = ListenBondCoralPrimitives.titleText,
    secondaryContainer = ListenBondCoralPrimitives.softPink,
    onSecondaryContainer = ListenBondCoralPrimitives.titleText,
    tertiary = ListenBondCoralPrimitives.lightPink,
    onTertiary = ListenBondCoralPrimitives.titleText,
    tertiaryContainer = ListenBondCoralPrimitives.themeDeep,
    onTertiaryContainer = ListenBondCoralPrimitives.titleText,
    background = ListenBondCoralPrimitives.titleText,
    onBackground = ListenBondCoralPrimitives.cardBackground,
    surface = ListenBondCoralPrimitives.bodyText,
    onSurface = ListenBondCoralPrimitives.cardBackground,
    surfaceVariant = ListenBondCoralPrimitives.secondaryText,
    onSurfaceVariant = ListenBondCoralPrimitives.cardBackground,
    surfaceTint = ListenBondCoralPrimitives.themeCoral,
    inverseSurface = ListenBondCoralPrimitives.cardBackground,
    inverseOnSurface = ListenBondCoralPrimitives.titleText,
    error = ListenBondFunctionalColors.destructiveRed,
    onError = ListenBondFunctionalColors.onDestructiveRed,
    errorContainer = ListenBondFunctionalColors.destructiveRedContainerDark,
    onErrorContainer = ListenBondFunctionalColors.onDestructiveRedContainerDark,
    outline = ListenBondCoralPrimitives.weakText,
    outlineVariant = ListenBondCoralPrimitives.secondaryText,
    scrim = ListenBondCoralPrimitives.titleText,
    surfaceBright = ListenBondCoralPrimitives.secondaryText,
    surfaceContainer = ListenBondCoralPrimitives.bodyText,
    surfaceContainerHigh = ListenBondCoralPrimitives.secondaryText,
    surfaceContainerHighest = ListenBondCoralPrimitives.secondaryText,
    surfaceContainerLow = ListenBondCoralPrimitives.bodyText,
    surfaceContainerLowest = ListenBondCoralPrimitives.titleText,
    surfaceDim = ListenBondCoralPrimitives.titleText,
)

/**
 * These media colors do not depend on the theme: media content always shows cardBackground text on
 * a titleText surface.
 */
val listenBondMediaSurface: Color = ListenBondCoralPrimitives.titleText
val listenBondMediaText: Color = ListenBondCoralPrimitives.cardBackground
val listenBondTransparent: Color = Color.Transparent

/**
 * Returns one of the two top-level schemes, so each call with the same flag gives back the same
 * instance.
 */
fun pelvaniaColorScheme(darkTheme: Boolean): ColorScheme = if (darkTheme) {
    pelvaniaDarkColorScheme
} else {
    pelvaniaLightColorScheme
}

/**
 * Like the voice cancel color below, this chooses the Light or Dark functional variant directly
 * instead of reading from a ColorScheme.
 */
internal fun listenBondEnergyColor(darkTheme: Boolean): Color =
    if (darkTheme) ListenBondFunctionalColors.energyGreenDark else ListenBondFunctionalColors.energyGreenLight

internal fun listenBondVoiceCancelColor(darkTheme: Boolean): Color =
    if (darkTheme) ListenBondFunctionalColors.voiceCancelRedDark else ListenBondFunctionalColors.voiceCancelRedLight

/**
 * Roles come from the scheme passed in. With the dark scheme, for example, selectedContainer
 * becomes bodyText, selectedContent becomes themeCoral and unselectedContent becomes
 * cardBackground.
 */
internal fun listenBondNavigationColorRoles(colorScheme: ColorScheme): ListenBondNavigationColorRoles =
    ListenBondNavigationColorRoles(
        selectedContainer = colorScheme.surface,
        selectedContent = colorScheme.primary,
        unselectedContent = colorScheme.onSurfaceVariant,
    )

/**
 * The selected fill and the selected border are both primary, so a selected segment shows no
 * separate border. Unselected segments use a surfaceVariant fill with an outline border:
 * sectionBackground with border in light mode, and secondaryText with weakText in dark mode.
 */
internal fun listenBondSegmentedColorRoles(colorScheme: ColorScheme): ListenBondSegmentedColorRoles =
    ListenBondSegmentedColorRoles(
        selectedContainer = colorScheme.primary,
        selectedContent = colorScheme.onPrimary,
        selectedBorder = colorScheme.primary,
        unselectedContainer = colorScheme.surfaceVariant,
        unselectedContent = colorScheme.onSurface,
        unselectedBorder = colorScheme.outline,
    )

/**
 * This only delegates, so any change to pelvaniaColorScheme also changes what Material receives
 * here.
 */
internal fun resolveListenBondMaterialColorScheme(darkTheme: Boolean): ColorScheme =
    pelvaniaColorScheme(darkTheme)
