/*
 * Each invocation supplies a new Compose MutableState holding a nullable String id, starting at
 * null.
 */
package com.pelvania.mobile.savedcontent

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PrivateSavedContentConsumedItemIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
