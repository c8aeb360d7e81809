package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class MomentItemMirrorReader(
  private val appMirrorStore: AppMirrorStore,
) : () -> AppMirrorSnapshot {
  /**
   * Calls read() on every invocation; no snapshot is cached here.
   */
  override fun invoke(): AppMirrorSnapshot = appMirrorStore.read()
}
