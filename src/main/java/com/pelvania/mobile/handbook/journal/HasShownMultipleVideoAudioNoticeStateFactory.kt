/*
 * Creates a new Compose Boolean state starting false, and each invocation returns a separate
 * holder.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HasShownMultipleVideoAudioNoticeStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(false)
}
