/*
 * Holds RowScope slot content that shows the Chinese label "delete" as plain text.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val worldFeedScreenLambda11: @Composable (RowScope.() -> Unit) = {
    Text("删除")
}
