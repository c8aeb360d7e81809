/*
 * Picks the unpair confirm-button label from the busy flag and the step.
 */
package com.pelvania.mobile.binding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UnpairConfirmationActionText(
    isBusy: Boolean,
    currentStep: Int
) {
    Text(
        when {
            // Busy is checked first, so being busy at step 2 still shows the in-progress text.
            isBusy -> "解绑中..."
            currentStep >= 2 -> "确认立即解绑"
            else -> "继续解绑"
        }
    )
}
