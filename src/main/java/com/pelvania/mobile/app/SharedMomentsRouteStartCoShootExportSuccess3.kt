/*
 * Reports a successful co-shoot export by calling finishExport(true, exportScope) on the main
 * thread, running inline if the caller is already there.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startCoShootExportSuccess3(
  coShootViewModel: CoShootViewModel,
  exportScope: CoShootScope?,
) {
  withContext(Dispatchers.Main.immediate) {
    coShootViewModel.finishExport(true, exportScope)
  }
}
