/*
 * Wraps a bound, one-argument reference to the view model's deletePreferenceEntry, forwarding the
 * entry text so that preference entry is deleted.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeletePreferenceEntryReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "deletePreferenceEntry",
        "deletePreferenceEntry(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * The receiver is cast on every call, so a wrong receiver type fails only when the callback
     * runs.
     */
    override fun invoke(text: String) {
        (receiver as RelationshipHandbookViewModel).deletePreferenceEntry(text)
    }
}
