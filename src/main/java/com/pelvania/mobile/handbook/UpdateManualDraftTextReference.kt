/*
 * Wraps a bound, one-argument reference to the view model's updateManualDraftText, forwarding each
 * text value to it unchanged.
 */
package com.pelvania.mobile.handbook

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UpdateManualDraftTextReference(viewModel: Any) :
    FunctionReferenceImpl(
        1,
        viewModel,
        RelationshipHandbookViewModel::class.java,
        "updateManualDraftText",
        "updateManualDraftText(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Each change is forwarded as it arrives, with no filtering or trimming here.
     */
    override fun invoke(text: String) {
        (receiver as RelationshipHandbookViewModel).updateManualDraftText(text)
    }
}
