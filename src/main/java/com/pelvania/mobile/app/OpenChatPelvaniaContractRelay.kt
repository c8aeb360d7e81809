/*
 * Forwards both nullable strings unchanged and in order to the handler the State holds, which is
 * read again on each call.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class OpenChatPelvaniaContractRelay(
    private val latestOpenChatPelvaniaContract: State<(String?, String?) -> Unit>,
) : (String?, String?) -> Unit {
    override fun invoke(
        first: String?,
        second: String?,
    ) {
        latestOpenChatPelvaniaContract.value(first, second)
    }
}
