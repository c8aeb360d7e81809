/*
 * Creates a fresh Compose mutable state for a result batch dialog id, starting at null.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private class ResultBatchDialogIdStateFactory : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
