/*
 * Resumes any pending relationship invitation for a signed-in account, then marks the relationship
 * binding state as ready.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal class RelationshipInvitationResume
  constructor(
    private val sessionAccountId: String?,
    private val relationshipBindingStateReady: MutableState<Boolean>,
    private val relationshipBindingViewModelDelegate: Lazy<RelationshipBindingViewModel>,
  ) {
    suspend fun resume() {
      // A null or blank account id skips the resume but still sets the ready flag, so both paths
      // end ready. If resumePendingInvitation throws, the flag stays unset.
      if (sessionAccountId.isNullOrBlank()) {
        relationshipBindingStateReady.value = true
        return
      }
      relationshipBindingViewModelDelegate.value.resumePendingInvitation()
      relationshipBindingStateReady.value = true
    }
  }
