/*
 * Renders the label given at construction as a Text, so a caller can drop it into a row as a
 * reusable composable slot.
 */
package com.pelvania.mobile.plan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ContractEmptyStateActionText(
    private val actionLabel: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(actionLabel)
    }
}
