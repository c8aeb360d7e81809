/*
 * Renders the current local error message in the theme's error color with the bodySmall style,
 * inside an animated visibility scope.
 */
package com.pelvania.mobile.records

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun AnimatedVisibilityScope.LocalErrorText(
    colorScheme: ColorScheme,
    localError: MutableState<String?>,
) {
    // A null message becomes empty text. Showing or hiding the message is left to the enclosing
    // scope.
    Text(
        text = localError.value.orEmpty(),
        color = colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}
