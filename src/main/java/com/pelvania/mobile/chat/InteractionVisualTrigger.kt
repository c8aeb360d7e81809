/*
 * Carries an optional launch centre in window coordinates, which is null by default.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.geometry.Offset

internal data class InteractionVisualTrigger(
    val launchCenterInWindow: Offset? = null,
)
