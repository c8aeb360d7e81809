/*
 * Invokes the lambda the State currently holds as a Unit callback, ignoring its Boolean.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class LifeCapsuleOpener(
    private val latestOpenLifeCapsule: State<() -> Boolean>
) : Function0<Unit> {
    override fun invoke() {
        latestOpenLifeCapsule.value.invoke()
    }
}
