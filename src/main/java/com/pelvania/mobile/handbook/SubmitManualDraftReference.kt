/*
 * Wraps a bound, zero-argument reference to the view model's submitManualDraft, so calling the
 * callback runs that method on the bound instance.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubmitManualDraftReference(viewModel: Any) :
    FunctionReferenceImpl(
        0,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "submitManualDraft",
        "submitManualDraft()V",
        0,
    ),
    () -> Any? {
    /**
     * Throws ClassCastException if the bound receiver is not a RelationshipHandbookViewModel.
     */
    override fun invoke() {
        (receiver as RelationshipHandbookViewModel).submitManualDraft()
    }
}
