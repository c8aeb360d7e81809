/*
 * Wraps a bound, one-argument reference to the view model's updateWishDraftText, forwarding each
 * text value to it unchanged.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateWishDraftTextReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "updateWishDraftText",
        "updateWishDraftText(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Each change is forwarded as it arrives, with no filtering or trimming here.
     */
    override fun invoke(text: String) {
        (receiver as RelationshipHandbookViewModel).updateWishDraftText(text)
    }
}
