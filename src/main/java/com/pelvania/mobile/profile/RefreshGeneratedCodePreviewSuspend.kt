/*
 * Suspending step that forwards straight to the model's refreshGeneratedCodePreview, adding
 * nothing.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.binding.RelationshipBindingViewModel

internal suspend fun runRefreshGeneratedCodePreview(model: RelationshipBindingViewModel) {
    model.refreshGeneratedCodePreview()
}
