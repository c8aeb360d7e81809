/*
 * Renders the secondary timeout button's label as the seconds value followed by an s, so a
 * timeoutSec of 15 shows 15s.
 */
package com.pelvania.mobile.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SecondaryTimeoutButtonLabel(
    private val timeoutSec: Int,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        Text("${timeoutSec}s")
    }
}
