/*
 * Suspending step that forwards straight to the model's previewEnteredCode.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal suspend fun runPreviewEnteredCode(model: RelationshipBindingViewModel) {
    model.previewEnteredCode()
}
