/*
 * Holds RowScope slot content that shows the Chinese label "open camera" as plain text.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val lifeScreenRouteLambda3: @Composable (RowScope.() -> Unit) = {
    Text("打开相机")
}
