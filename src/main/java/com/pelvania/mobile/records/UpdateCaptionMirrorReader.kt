package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class UpdateCaptionMirrorReader(
  private val appMirrorStore: AppMirrorStore,
) : () -> AppMirrorSnapshot {
  /**
   * Each invocation reads the store afresh instead of caching a snapshot.
   */
  override fun invoke(): AppMirrorSnapshot = appMirrorStore.read()
}
