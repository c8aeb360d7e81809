/*
 * Drops every active scene whose id matches by assigning a filtered new list; an unknown id leaves
 * contents unchanged.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class ActiveSceneRemover(
  private val activeInteractionScenesState: MutableState<List<ActiveInteractionScene>>,
) : (Long) -> Unit {
  override fun invoke(id: Long) {
    activeInteractionScenesState.value =
      activeInteractionScenesState.value.filterNot { it.id == id }
  }
}
