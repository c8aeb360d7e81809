/*
 * Computes activity on every read by passing the surface state's current value to the lifecycle
 * token's isCurrent, and invoke returns that same value.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State

class LatestSurfaceActive internal constructor(
    private val editorLifecycle: JournalEditorLifecycleToken,
    private val surfaceActiveState: State<Boolean>,
) : () -> Boolean, State<Boolean> {
    override val value: Boolean
        get() = editorLifecycle.isCurrent(surfaceActiveState.value)

    override fun invoke(): Boolean = value
}
