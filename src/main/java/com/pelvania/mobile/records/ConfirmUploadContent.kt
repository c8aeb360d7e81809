/*
 * Picks the confirm button's content from the shared processing flag. While a crop is encoding it
 * shows a 20dp hairline spinner in onSecondaryContainer. Otherwise it shows a check icon.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvania.mobile.app.ListenBondStroke

@Composable
private fun ConfirmUploadContent(colorScheme: ColorScheme, processing: MutableState<Boolean>) {
    // Reading the state here recomposes this content when confirmCrop's finally block clears the
    // flag. That swaps the spinner back to the check.
    if (processing.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = colorScheme.onSecondaryContainer,
            strokeWidth = ListenBondStroke.hairline,
        )
    } else {
        Icon(imageVector = Icons.Rounded.Check, contentDescription = "确认上传")
    }
}
