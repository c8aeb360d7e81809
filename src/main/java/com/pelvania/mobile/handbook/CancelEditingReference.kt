/*
 * Wraps a bound, zero-argument reference to the given view model's cancelEditing, so the reference
 * can be passed where a plain callback is expected.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelEditingReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "cancelEditing",
        "cancelEditing()V",
        0,
    ),
    () -> Any? {
    /**
     * Throws ClassCastException if the bound receiver is not a RelationshipHandbookViewModel.
     */
    override fun invoke() {
        (receiver as RelationshipHandbookViewModel).cancelEditing()
    }
}
