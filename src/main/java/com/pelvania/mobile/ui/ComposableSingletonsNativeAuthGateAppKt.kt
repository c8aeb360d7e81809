/*
 * Three fixed Compose lambdas, each run in a row scope such as a button's content slot. Each emits
 * a single Material 3 text label, and the first two show identical text.
 */
package com.pelvania.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "重试"
        )
    }

internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "重试"
        )
    }

/**
 * Unlike the two lambdas above, this one shows a different label.
 */
internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "关闭"
        )
    }
