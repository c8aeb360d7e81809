/*
 * Implements () -> Unit so it can be passed as a plain click callback; each invocation hands
 * model.acceptPreviewedInvitation to launchRelationshipAction along with the held coroutine scope.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel
import kotlinx.coroutines.CoroutineScope

internal class AcceptPreviewedInvitation(
    private val model: RelationshipBindingViewModel,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        launchRelationshipAction(scope) { model.acceptPreviewedInvitation() }
    }
}
