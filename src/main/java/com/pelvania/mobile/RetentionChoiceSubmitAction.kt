/*
 * Submits the chosen retained relationship features through the activity, using the session
 * captured when this action was built.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.RelationshipRetentionFeature
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class RetentionChoiceSubmitAction(
    private val shellSession: NativeAuthSessionSnapshot?,
    private val activity: MainActivity,
) : (Set<RelationshipRetentionFeature>) -> Unit {
    override fun invoke(retainedFeatures: Set<RelationshipRetentionFeature>) {
        // With no session the choice is dropped; nothing is submitted or reported.
        shellSession?.let { session ->
            activity.submitRelationshipRetentionChoice(session, retainedFeatures)
        }
    }
}
