/*
 * Wraps a bound, one-argument reference to the view model's deleteManualEntry, so a callback
 * taking the entry text deletes that manual entry.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteManualEntryReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "deleteManualEntry",
        "deleteManualEntry(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * The receiver is cast on every call, so a wrong receiver type fails only when the callback
     * runs.
     */
    override fun invoke(text: String) {
        (receiver as RelationshipHandbookViewModel).deleteManualEntry(text)
    }
}
