/*
 * Forwards a clear request to whichever callback the state holds when the call is made.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class ClearPastRelationshipRecordsAction(
    private val onClearPastRelationshipRecordsState: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onClearPastRelationshipRecordsState.value.invoke()
    }
}
