/*
 * Builds row content for a suggestion card label whose text depends on confirmation state, drawn
 * in the theme's primary color.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun pelvaniaSuggestionCardLabel(
    isCanonicalConfirmation: Boolean,
    isTerminalCanonicalConfirmation: Boolean,
    isConfirmation: Boolean
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (isCanonicalConfirmation && !isTerminalCanonicalConfirmation) {
            "拒绝"
        } else if (isConfirmation) {
            "取消"
        } else {
            "收起"
        },
        color = MaterialTheme.colorScheme.primary
    )
}
