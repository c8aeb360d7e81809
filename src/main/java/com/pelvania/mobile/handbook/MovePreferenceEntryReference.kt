/*
 * Wraps a bound, two-argument reference to the view model's movePreferenceEntry, passing the entry
 * text and target position through unchanged.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class MovePreferenceEntryReference(viewModel: Any) :
    FunctionReferenceImpl(
        2,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "movePreferenceEntry",
        "movePreferenceEntry(Ljava/lang/String;I)V",
        0,
    ),
    (String, Int) -> Any? {
    /**
     * The position is not checked here, so any range rules belong to movePreferenceEntry itself.
     */
    override fun invoke(text: String, position: Int) {
        (receiver as RelationshipHandbookViewModel).movePreferenceEntry(text, position)
    }
}
