/*
 * Waits for the upload job to finish. If the generation, scope and surface are all still current,
 * it clears the reconcile job and reloads that scope.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun CoroutineScope.reconcileAfterUpload(
    model: CoShootViewModel,
    activeUploadJob: Job,
    generation: Long,
    scope: CoShootScope,
) {
    activeUploadJob.join()
    if (model.isCurrent(generation, scope) && model.surfaceActive) {
        model.uploadReconcileJob = null
        model.load(scope)
    }
}
