/*
 * Holds RowScope slot content that shows the Chinese label for "cancel" as plain text.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val lifeScreenRouteLambda1: @Composable (RowScope.() -> Unit) = {
    Text("取消")
}
