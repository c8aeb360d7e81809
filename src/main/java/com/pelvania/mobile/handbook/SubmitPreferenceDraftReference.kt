/*
 * Wraps a bound, zero-argument reference to the view model's submitPreferenceDraft, so calling the
 * callback runs that method on the bound instance.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubmitPreferenceDraftReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "submitPreferenceDraft",
        "submitPreferenceDraft()V",
        0,
    ),
    () -> Any? {
    /**
     * Throws ClassCastException if the bound receiver is not a RelationshipHandbookViewModel.
     */
    override fun invoke() {
        (receiver as RelationshipHandbookViewModel).submitPreferenceDraft()
    }
}
