package com.pelvania.mobile.records

import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore

internal class DeleteItemMirrorReader(
  private val appMirrorStore: AppMirrorStore,
) : () -> AppMirrorSnapshot {
  /**
   * Each call returns a fresh store read; nothing is held between calls.
   */
  override fun invoke(): AppMirrorSnapshot = appMirrorStore.read()
}
