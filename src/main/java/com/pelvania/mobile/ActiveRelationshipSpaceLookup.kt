/*
 * Reads the mirror store anew on each call and returns the active relationship space id, or null.
 */
package com.pelvania.mobile

import com.pelvania.mobile.mirror.AppMirrorStore

internal class ActiveRelationshipSpaceLookup(
  private val store: AppMirrorStore,
) : () -> String? {
  override fun invoke(): String? = store.read().activeRelationshipSpaceIdOrNull()
}
