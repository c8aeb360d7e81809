/*
 * A field-change callback that writes each typed remark into the shared draft state unchanged.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class BoundRemarkChangeLambda(
    private val remarkDraftDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        remarkDraftDelegate.value = it
    }
}
