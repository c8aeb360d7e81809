/*
 * Maps the world page's color roles onto the active Material 3 color scheme. Each getter is
 * @Composable and reads MaterialTheme.colorScheme on every access, so values follow the current
 * theme and can only be read inside a composition.
 */
package com.pelvania.mobile.records

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.pelvania.mobile.app.listenBondOnMediaTextColor
import com.pelvania.mobile.app.rememberListenBondColors

/**
 * 世界页用到的展示色，按当前主题取值。
 */
internal object PairWorldPalette {
    val screen: Color
        @Composable get() = MaterialTheme.colorScheme.surface

    val surface: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerLowest

    val surfaceMuted: Color
        @Composable get() = MaterialTheme.colorScheme.surfaceContainerLow

    val divider: Color
        @Composable get() = MaterialTheme.colorScheme.outlineVariant

    val dividerLight: Color
        /**
         * Uses the same outlineVariant as divider, with alpha set to 0.64 for a lighter line.
         */
        @Composable get() = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.64f)

    val ink: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface

    val inkMuted: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    val inkFaint: Color
        /**
         * Dark mode keeps more opacity, 0.82, against 0.72 in light mode.
         */
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(
            alpha = if (rememberListenBondColors().isDark) 0.82f else 0.72f
        )

    val tint: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    val tintSoft: Color
        @Composable get() = MaterialTheme.colorScheme.primaryContainer

    val accent: Color
        @Composable get() = MaterialTheme.colorScheme.secondary

    val moss: Color
        @Composable get() = MaterialTheme.colorScheme.tertiary

    val heart: Color
        /**
         * Returns the same secondary color as accent.
         */
        @Composable get() = MaterialTheme.colorScheme.secondary

    val onMedia: Color
        @Composable get() = listenBondOnMediaTextColor()

    /**
     * Calls the same helper as onMedia, but passes 0.78f where onMedia passes no argument.
     */
    val onMediaMuted: Color
        @Composable get() = listenBondOnMediaTextColor(0.78f)
}
