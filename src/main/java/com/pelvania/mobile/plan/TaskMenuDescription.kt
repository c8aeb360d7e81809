/*
 * Gives a task's menu an accessibility description made of the task title followed by a fixed
 * suffix, so screen readers name the menu after its task.
 */
package com.pelvania.mobile.plan

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal class TaskMenuDescription(
    private val task: PelvaniaContractTask
) : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "${task.title}操作"
    }
}
