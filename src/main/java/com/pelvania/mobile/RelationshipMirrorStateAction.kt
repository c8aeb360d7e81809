/*
 * Persists each relationship binding mirror state through the activity, then refreshes shell state
 * for the session that is active at that moment.
 */
package com.pelvania.mobile

import com.pelvania.mobile.binding.RelationshipBindingMirrorState

internal class RelationshipMirrorStateAction(
    private val activity: MainActivity,
) : (RelationshipBindingMirrorState) -> Unit {
    override fun invoke(mirrorState: RelationshipBindingMirrorState) {
        activity.persistRelationshipMirrorState(mirrorState)
        activity.refreshMobileAppShellState(activity.activeShellSession())
    }
}
