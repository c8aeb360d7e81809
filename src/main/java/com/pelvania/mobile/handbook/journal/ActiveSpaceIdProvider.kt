/*
 * Returns the active relationship space id, possibly null, from a fresh read of the app mirror
 * store on each call.
 */
package com.pelvania.mobile.handbook.journal

import com.pelvania.mobile.mirror.AppMirrorStore

internal class ActiveSpaceIdProvider(
  private val appMirrorStore: AppMirrorStore,
) : () -> String? {
  override fun invoke(): String? = appMirrorStore.read().activeRelationshipSpaceIdOrNull()
}
