/*
 * Holds two fixed composable lambdas with Chinese text: a row-scoped text label and a
 * more-vertical-dots icon with its content description.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once in this object, so callers that pass it reuse the same instance.
 */
internal object CoReadingRecordsModernUiSingletons {
    /**
     * Needs a RowScope receiver, so it can only be called inside a Row-style slot.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, "更多操作")
    }
}
