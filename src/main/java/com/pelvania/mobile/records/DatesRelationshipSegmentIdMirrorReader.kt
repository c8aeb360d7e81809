package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class DatesRelationshipSegmentIdMirrorReader(
  private val appMirrorStore: AppMirrorStore,
) : () -> AppMirrorSnapshot {
  /**
   * Reads the store anew each time it is invoked; nothing is cached.
   */
  override fun invoke(): AppMirrorSnapshot = appMirrorStore.read()
}
