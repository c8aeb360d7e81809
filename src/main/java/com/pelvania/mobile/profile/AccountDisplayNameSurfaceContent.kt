/*
 * Row-scoped content showing one of two labels, chosen by whether a save is in progress.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AccountDisplayNameSurfaceContent(
    private val saving: Boolean
) {
    @Composable
    fun RowScope.invoke() {
        Text(if (saving) "保存中" else "保存")
    }
}
