/*
 * Holds shared composable bodies for the shared moments route: a date icon, short labels for
 * today, go-to-mine and retry-save buttons, and a retry row with a refresh icon. None of them
 * captures state, so a single instance of each serves every caller.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DateRange
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Composable lambda singletons for the shared moments route. */
internal object `ComposableSingletons$SharedMomentsRouteKt` {
    /**
     * The null content description marks the icon as decorative, so screen readers skip it.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.Rounded.DateRange, null)
    }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(text = "今天", maxLines = 1)
    }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text("前往我的")
    }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text("重试保存")
    }

    /**
     * In the RowScope slot the icon, spacer and text sit on one line, with a 16 dp icon and the xs
     * gap before the label.
     */
    internal val `lambda-5`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "重试", modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(ListenBondSpacing.xs))
        Text("重试")
    }
}
