/*
 * Opens a countdown's detail from the list by id, and the current lambda's Boolean is dropped.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenCountdownDetailFromListAction(
    private val latestOpenCountdownDetailFromList: State<(Long) -> Boolean>,
) : (Long) -> Unit {
    override fun invoke(countdownId: Long) {
        latestOpenCountdownDetailFromList.value.invoke(countdownId)
    }
}
