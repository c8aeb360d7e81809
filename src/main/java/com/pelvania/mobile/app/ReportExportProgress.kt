/*
 * Forwards a progress value for the given export scope to the view model. Note that
 * setExportProgress takes the progress first and the scope second.
 */
package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootScope
import com.pelvania.mobile.lifecapsule.coshoot.CoShootViewModel

private fun reportExportProgress(coShootViewModel: CoShootViewModel, exportScope: CoShootScope, progress: Float) {
    coShootViewModel.setExportProgress(progress, exportScope)
}
