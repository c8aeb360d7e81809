/*
 * Renders a button label whose text follows the saving flag.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SavingButtonLabel(saving: MutableState<Boolean>) {
    // Reading value here recomposes the label when the flag changes.
    Text(if (saving.value) "保存中" else "完成")
}
