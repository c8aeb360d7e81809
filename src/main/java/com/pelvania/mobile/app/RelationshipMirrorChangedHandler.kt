/*
 * Hands each relationship binding mirror state to the callback the State holds at that moment, so
 * callers keep one stable handler while the callback changes.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.binding.RelationshipBindingMirrorState

internal class RelationshipMirrorChangedHandler(
    private val onRelationshipMirrorChangedState: State<(RelationshipBindingMirrorState) -> Unit>
) : (RelationshipBindingMirrorState) -> Unit {
    override fun invoke(mirrorState: RelationshipBindingMirrorState) {
        onRelationshipMirrorChangedState.value(mirrorState)
    }
}
