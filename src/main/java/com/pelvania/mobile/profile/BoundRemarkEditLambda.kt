/*
 * A click callback that switches remark editing on by setting the shared editing flag to true.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class BoundRemarkEditLambda(
    private val remarkEditingDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        remarkEditingDelegate.value = true
    }
}
