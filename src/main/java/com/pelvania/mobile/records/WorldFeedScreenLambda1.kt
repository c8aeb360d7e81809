/*
 * Holds RowScope slot content that shows the Chinese label "keep draft" as plain text.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val worldFeedScreenLambda1: @Composable (RowScope.() -> Unit) = {
    Text("保留草稿")
}
