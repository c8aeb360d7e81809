package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class LifeAppMirrorReader(
  private val appMirrorStore: AppMirrorStore,
) : () -> AppMirrorSnapshot {
  /**
   * Reads the mirror store on every call, without caching the result.
   */
  override fun invoke(): AppMirrorSnapshot = appMirrorStore.read()
}
