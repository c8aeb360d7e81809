/*
 * Passes a record id to the callback that the state holds at the moment of each call.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

private class MobileAppShellRenderSurface73(
    private val latestOpenCoReadingRecord: State<(String) -> Unit>,
) : (String) -> Unit {
    override fun invoke(recordId: String) = latestOpenCoReadingRecord.value.invoke(recordId)
}
