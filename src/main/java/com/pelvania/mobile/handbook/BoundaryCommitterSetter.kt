/*
 * Stores the given suspend function in the shared state holder, replacing any earlier one; it only
 * keeps the function and never calls it.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.MutableState

private class BoundaryCommitterSetter(
    private val journalBoundaryCommitter: MutableState<(suspend () -> Unit)?>
) : ((suspend () -> Unit) -> Unit) {
    override fun invoke(function: suspend () -> Unit) {
        journalBoundaryCommitter.value = function
    }
}
