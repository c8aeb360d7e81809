/*
 * Wraps a bound, zero-argument reference to the view model's submitEditing, so calling the
 * callback runs submitEditing on that instance.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubmitEditingReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "submitEditing",
        "submitEditing()V",
        0,
    ),
    () -> Any? {
    /**
     * Throws ClassCastException if the bound receiver is not a RelationshipHandbookViewModel.
     */
    override fun invoke() {
        (receiver as RelationshipHandbookViewModel).submitEditing()
    }
}
