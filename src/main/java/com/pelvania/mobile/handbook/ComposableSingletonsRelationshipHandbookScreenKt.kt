/*
 * Four composable content blocks for buttons and icons, each held in a top-level value. `lambda-1`
 * and `lambda-4` show the same retry label. `lambda-2` is a previous-page chevron with a spoken
 * description. `lambda-3` lays out a next-page label, a small gap and a forward arrow.
 */
package com.pelvania.mobile.handbook

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelvania.mobile.app.ListenBondSizing
import com.pelvania.mobile.app.ListenBondSpacing

internal val `lambda-1`: @Composable RowScope.() -> Unit = {
    Text("重试")
}

internal val `lambda-2`: @Composable () -> Unit = {
    Icon(Icons.Rounded.ChevronLeft, contentDescription = "上一页")
}

internal val `lambda-3`: @Composable RowScope.() -> Unit = {
    Text("下一页")
    Spacer(modifier = Modifier.width(ListenBondSpacing.xs))
    Icon(
        Icons.AutoMirrored.Rounded.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(ListenBondSizing.iconSmall),
    )
}

internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text("重试")
}
