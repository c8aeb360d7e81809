package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class DatesHeadersMirrorReader(
  private val appMirrorStore: AppMirrorStore,
) : () -> AppMirrorSnapshot {
  /**
   * Every invocation performs a new store read; no result is kept.
   */
  override fun invoke(): AppMirrorSnapshot = appMirrorStore.read()
}
