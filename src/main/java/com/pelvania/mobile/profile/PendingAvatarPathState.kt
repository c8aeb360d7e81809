/*
 * Factory for a fresh MutableState<String?> initialised to null; every invocation returns an
 * independent holder, not a shared one.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object PendingAvatarPathState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> {
        return mutableStateOf(value = null)
    }
}
