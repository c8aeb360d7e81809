package com.pelvania.mobile.countdown

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** A top bar icon action of the countdown screens; text is read out and scale animates the press. */
@Composable
internal fun CountdownTopBarAction(
    text: String,
    enabled: Boolean,
    scale: Float,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .semantics { contentDescription = text },
    ) { content() }
}
