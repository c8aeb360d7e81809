/*
 * Fixed colors for energy, voice cancellation and destructive actions, with light and dark
 * variants where a role needs them, each given as an opaque ARGB value.
 */
package com.pelvania.mobile.app

import androidx.compose.ui.graphics.Color

object ListenBondFunctionalColors {
    val energyGreenLight = Color(0xFF4F7A5A)
    val energyGreenDark = Color(0xFF9ABF91)
    val voiceCancelRedLight = Color(0xFFB84F45)
    val voiceCancelRedDark = Color(0xFFF28B82)
    val destructiveRed = Color(0xFFD32F2F)
    val onDestructiveRed = Color(0xFFFFFFFF)
    val destructiveRedContainer = Color(0xFFFFCDD2)
    val onDestructiveRedContainer = Color(0xFF5F0000)
    val destructiveRedContainerDark = Color(0xFF93000A)
    val onDestructiveRedContainerDark = Color(0xFFFFDAD6)

    /**
     * Collects all ten constants; because this is a Set, any two equal values would count only
     * once.
     */
    val all: Set<Color> = setOf(
        energyGreenLight,
        energyGreenDark,
        voiceCancelRedLight,
        voiceCancelRedDark,
        destructiveRed,
        onDestructiveRed,
        destructiveRedContainer,
        onDestructiveRedContainer,
        destructiveRedContainerDark,
        onDestructiveRedContainerDark,
    )
}
