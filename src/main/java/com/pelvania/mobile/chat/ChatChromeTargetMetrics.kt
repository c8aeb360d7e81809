/*
 * Groups the Dp sizes for chat header and composer controls, pairing touch-target minimums with
 * visual sizes.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.unit.Dp

data class ChatChromeTargetMetrics(
    val minimumTouchTarget: Dp,
    val headerControlVisualSize: Dp,
    val headerSwitcherHeight: Dp,
    val composerIconButtonSize: Dp,
    val composerInputMinHeight: Dp,
    val metaActionMinTouchTarget: Dp,
    val metaActionVisualMinHeight: Dp,
)
