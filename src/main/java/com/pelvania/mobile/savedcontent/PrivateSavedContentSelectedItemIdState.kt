/*
 * Each invocation creates a new MutableState for a selected item id, initially null.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PrivateSavedContentSelectedItemIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
