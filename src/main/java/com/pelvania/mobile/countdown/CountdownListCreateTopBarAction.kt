/*
 * Shows the countdown list's add button in the top bar. The create callback is wrapped in a
 * CountdownListTopBarCreateAction, so clicks reach onCreateCountdown only while the surface is
 * active, and the button is also disabled when the surface is inactive.
 */
package com.pelvania.mobile.countdown

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun CountdownListCreateTopBarAction(
    isActiveSurface: Boolean,
    onCreateCountdown: () -> Unit,
) {
    // The wrapper is rebuilt only when isActiveSurface or onCreateCountdown changes, so other
    // recompositions pass the same onClick instance to CountdownTopBarAction.
    val onCreate = remember(
        isActiveSurface,
        onCreateCountdown,
    ) {
        CountdownListTopBarCreateAction(
            isActiveSurface = isActiveSurface,
            onCreateCountdown = onCreateCountdown,
        )
    }
    CountdownTopBarAction(
        text = "创建倒数日",
        enabled = isActiveSurface,
        scale = 1f,
        onClick = onCreate,
        content = {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = null,
            )
        },
    )
}
