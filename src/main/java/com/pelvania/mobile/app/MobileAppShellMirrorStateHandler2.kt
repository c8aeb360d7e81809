/*
 * A handler for relationship binding mirror states that discards every state it receives.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.binding.RelationshipBindingMirrorState

internal object MobileAppShellMirrorStateHandler2 : (RelationshipBindingMirrorState) -> Unit {
  override fun invoke(state: RelationshipBindingMirrorState) = Unit
}
