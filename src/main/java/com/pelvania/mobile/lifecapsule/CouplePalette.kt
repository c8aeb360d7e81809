/*
 * Maps the shared app theme onto named colour roles for the life-capsule screens. One mutable
 * theme, starting as the light core colours, is replaced by bind. Every property is a getter that
 * reads the current theme on each access, so values follow the latest bind with no caching. Many
 * roles pick a different surface or alpha depending on whether the theme is dark. Media overlay
 * and on-media colours come from helper functions in the app package.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.ui.graphics.Color
import com.pelvania.mobile.app.ListenBondColors
import com.pelvania.mobile.app.listenBondCoreColors
import com.pelvania.mobile.app.listenBondMediaScrim
import com.pelvania.mobile.app.listenBondOnMediaControlBorder
import com.pelvania.mobile.app.listenBondOnMediaControlSurface
import com.pelvania.mobile.app.listenBondOnMediaTextColor

internal object CouplePalette {
    /**
     * Shared by every caller of this object; until bind runs, all roles resolve against the light
     * default.
     */
    private var theme: ListenBondColors = listenBondCoreColors(darkTheme = false)

    fun bind(nextTheme: ListenBondColors) {
        theme = nextTheme
    }

    val background: List<Color>
        get() = listOf(theme.backgroundTop, theme.backgroundBottom)
    val backgroundEnd: Color
        get() = theme.backgroundPage
    /**
     * Dark themes use a translucent card surface, while light themes use the soft surface as is.
     */
    val panel: Color
        get() = if (theme.isDark) theme.surfaceCard.copy(alpha = 0.62f) else theme.surfaceSoft
    val panelStrong: Color
        get() = if (theme.isDark) theme.surfaceSoft.copy(alpha = 0.78f) else theme.surfaceGlassStrong
    val sheet: Color
        get() = if (theme.isDark) theme.surfaceSoft.copy(alpha = 0.9f) else theme.surfaceCard.copy(alpha = 0.92f)
    /**
     * The border is stronger in dark mode, at 0.56 alpha versus 0.42.
     */
    val panelBorder: Color
        get() = theme.glassBorder.copy(alpha = if (theme.isDark) 0.56f else 0.42f)
    val track: Color
        get() = if (theme.isDark) theme.surfaceSoft.copy(alpha = 0.66f) else theme.surfaceCard
    val trackBorder: Color
        get() = theme.glassBorder.copy(alpha = if (theme.isDark) 0.68f else 0.46f)
    val field: Color
        get() = theme.inputFill.copy(alpha = if (theme.isDark) 0.92f else 0.96f)
    val rose: Color
        get() = theme.accent
    /**
     * Same value as rose; both read the theme accent.
     */
    val roseStrong: Color
        get() = theme.accent
    val partnerAccent: Color
        get() = theme.accentSecondary
    val danger: Color
        get() = theme.danger
    val success: Color
        get() = theme.success
    val countdown: Color
        get() = theme.accent
    val countdownUrgent: Color
        get() = theme.danger
    val emptyTile: Color
        get() = if (theme.isDark) theme.surfaceSoft.copy(alpha = 0.72f) else theme.surfaceGlassStrong
    val textPrimary: Color
        get() = theme.textPrimary
    val textSecondary: Color
        get() = theme.textSecondary
    val textMuted: Color
        get() = theme.textTertiary
    val textFaint: Color
        get() = theme.textTertiary.copy(alpha = 0.56f)
    val helper: Color
        get() = theme.accent
    val darkInk: Color
        get() = theme.primaryButtonText
    val mediaScrim: Color
        get() = listenBondMediaScrim(theme)
    val mediaScrimStrong: Color
        get() = listenBondMediaScrim(theme, strong = true)
    /**
     * Identical to mediaScrimStrong.
     */
    val modalScrim: Color
        get() = listenBondMediaScrim(theme, strong = true)

    /**
     * These on-media text colours are not passed the theme, unlike the control colours below.
     */
    val onMediaTextPrimary: Color
        get() = listenBondOnMediaTextColor()
    val onMediaTextSecondary: Color
        get() = listenBondOnMediaTextColor(alpha = 0.86f)
    val onMediaTextMuted: Color
        get() = listenBondOnMediaTextColor(alpha = 0.72f)
    val onMediaControlSurface: Color
        get() = listenBondOnMediaControlSurface(theme)
    val onMediaControlBorder: Color
        get() = listenBondOnMediaControlBorder(theme)
}
