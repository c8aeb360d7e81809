/*
 * Draws the current error message in the theme's error color and bodyMedium style, reading the
 * shared errorMessage holder on each recomposition.
 */
package com.pelvania.mobile.countdown

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Error message text shown inside the error animation.
 */
@Composable
internal fun ErrorText(
    errorMessage: androidx.compose.runtime.MutableState<String?>,
) {
                                // While the message is null, for example during the exit
                                // animation, orEmpty makes the text render blank instead of
                                // "null".
                                Text(
                                    text = errorMessage.value.orEmpty(),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
}
