/*
 * Wraps a bound, two-argument reference to the view model's moveManualEntry, passing the entry
 * text and target position through unchanged.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MoveManualEntryReference(viewModel: Any) :
    FunctionReferenceImpl(
        2,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "moveManualEntry",
        "moveManualEntry(Ljava/lang/String;I)V",
        0,
    ),
    (String, Int) -> Any? {
    /**
     * The position is not checked here, so any range rules belong to moveManualEntry itself.
     */
    override fun invoke(text: String, position: Int) {
        (receiver as RelationshipHandbookViewModel).moveManualEntry(text, position)
    }
}
