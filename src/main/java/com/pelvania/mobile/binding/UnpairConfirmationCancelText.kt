/*
 * Picks the unpair cancel-button label from the step only: step 2 and above get the back text, and
 * lower steps get the decline text.
 */
package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UnpairConfirmationCancelText(
    currentStep: Int
) {
    Text(
        when {
            currentStep >= 2 -> "返回"
            else -> "先不解绑"
        }
    )
}
