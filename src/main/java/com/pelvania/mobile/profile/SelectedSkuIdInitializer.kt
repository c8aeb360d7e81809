/*
 * Supplies a fresh Compose state for the selected SKU id, starting at null so no SKU is selected.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedSkuIdInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf<String?>(null)
    }
}
