/*
 * Forwards to the view model's setExportSaving so that the export for the given scope enters its
 * saving step.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

private fun markExportSaving(coShootViewModel: CoShootViewModel, exportScope: CoShootScope) {
    coShootViewModel.setExportSaving(exportScope)
}
