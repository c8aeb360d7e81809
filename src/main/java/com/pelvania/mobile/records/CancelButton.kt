/*
 * Shows a close icon button that calls onCancel when tapped. It is disabled when enabled is false
 * or while the shared processing flag is set.
 */
package com.pelvania.mobile.records

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun CancelButton(
    onCancel: () -> Unit,
    enabled: Boolean,
    processing: MutableState<Boolean>,
) {
    // Reading processing.value here keeps the button disabled for as long as a crop encode is
    // running.
    IconButton(
        onClick = onCancel,
        enabled = enabled && !processing.value,
    ) {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "取消全屏上传")
    }
}
